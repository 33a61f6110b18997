/*
 * Loads sprite sheets into tables indexed by id and draws one animation step at a time from them.
 * loadSprite reads an image and its .sprite description into images, frameSizes, frames and sizes,
 * and releaseSprite clears those same slots. drawAnim looks up a step's frame through sizeOf and
 * the tables, then returns the next step, so the caller keeps the step counter and passes it back
 * each frame. Image ids and sprite ids index separate tables of 400 slots each.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite engine. A sprite pairs an image (/s/id.png) with a .sprite file of big-endian shorts:
 * the frame count, then per frame its entry count and entries (srcX, srcY, damage, width, height);
 * the animation count, then per animation its step count, x and y offset and one frame index per
 * step. A frame with a positive damage entry is where a hit lands.
 */
public class Engine {
	public static Engine spriteSheet = new Engine();
	public Image[] images = new Image[400];
	/** [sprite][animation]: step count, x offset, y offset, then the frame of each step. */
	public short[][][] frames = new short[400][][];
	/** [sprite][frame]: srcX, srcY, damage, width, height. */
	public short[][][] frameSizes = new short[400][][];
	/** [sprite][animation]: how many steps of the animation land a hit. */
	public short[][] sizes = new short[400][];

	public void loadSprite(String png, String sprite, int imageId, int spriteId) {
		images[imageId] = GameState.loadImage(png);
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(sprite));
			// Each frame row is as long as its entry count says; drawAnim reads entries 0 to 4 of
			// it.
			short[][] parts = new short[in.readShort()][];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new short[in.readShort()];
				for (int j = 0; j < parts[i].length; j++) {
					parts[i][j] = in.readShort();
				}
			}
			short[][] anims = new short[in.readShort()][];
			// At least two hit counters, so a sprite with zero or one animation still has counters
			// for animations 0 and 1.
			short[] hits = new short[Math.max(anims.length, 2)];
			for (int a = 0; a < anims.length; a++) {
				// The count read here sizes the row and is kept in slot 0; the loop then reads the
				// x and y offsets and one frame per step, e.g. count 4 makes a row of 7.
				anims[a] = new short[3 + in.readShort()];
				anims[a][0] = (short) (anims[a].length - 3);
				for (int j = 1; j < anims[a].length; j++) {
					anims[a][j] = in.readShort();
				}
				for (int j = 3; j < anims[a].length; j++) {
					// A step counts as a hit when the damage entry (index 2) of its frame is
					// positive.
					if (parts[anims[a][j]][2] > 0) {
						hits[a]++;
					}
				}
			}
			in.close();
			frameSizes[spriteId] = parts;
			frames[spriteId] = anims;
			sizes[spriteId] = hits;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseSprite(int imageId, int spriteId) {
		images[imageId] = null;
		frames[spriteId] = null;
		frameSizes[spriteId] = null;
		sizes[spriteId] = null;
	}

	/** Steps in the animation; 0 for one the sprite lacks. */
	public int sizeOf(int spriteId, int anim) {
		return frames[spriteId] == null || anim >= frames[spriteId].length ? 0 : frames[spriteId][anim][0];
	}

	/**
	 * Draws step state of the animation with its feet at x, y, mirrored if asked, and returns the
	 * next step, or 0 after the last one, where a looping animation starts again.
	 */
	public int drawAnim(int x, int y, int imageId, int spriteId, int anim, int state, boolean mirror, boolean loop) {
		int steps = sizeOf(spriteId, anim);
		if (steps == 0 || images[imageId] == null) {
			return 0;
		}
		// A step past the end is clamped to the last one rather than wrapped.
		if (state >= steps) {
			state = steps - 1;
		}
		short[] seq = frames[spriteId][anim];
		short[] part = frameSizes[spriteId][seq[3 + state]];
		int w = part[3];
		int h = part[4];
		// Mirroring flips the x offset as well as the image.
		int dx = mirror ? -seq[1] : seq[1];
		Graphics g = GameState.graphics;
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		// The anchor is bottom-centre: w 32 and h 48 at x 100, y 200 with no offset draw from 84,
		// 152.
		g.drawRegion(images[imageId], part[0], part[1], w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx - w / 2, y + seq[2] - h, 0);
		return state + 1 < steps ? state + 1 : 0;
	}
}
