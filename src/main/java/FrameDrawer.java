/*
 * Draws animation frames anchored to a tile. Each frameData[animId][frame] row holds triples of
 * region index and x/y offset. Each regionData row gives an image index, a source rectangle and an
 * optional sixth transform value. Each drawFrame call draws one whole frame and advances to the
 * next, wrapping back to 0 after the last.
 */
import javax.microedition.lcdui.Image;

class FrameDrawer {
	public static Image[] images;
	public static Image[] tileImages;
	public static short[][] regionData;
	public static short[][][] frameData;
	int animId;
	int tileX;
	int tileY;
	int frame;
	int spriteIndex;
	int offsetX;
	int offsetY;
	int imageIndex;
	int srcX;
	int srcY;
	int srcW;
	int srcH;
	int drawX;
	int drawY;


	FrameDrawer(short animId, int y, int x) {
		this.animId = animId;
		tileY = y;
		tileX = x;
	}


	public void drawFrame() {
		GameState.graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		for (int i = 0; i < frameData[animId][frame].length / 3; ++i) {
			spriteIndex = frameData[animId][frame][i * 3];
			offsetX = frameData[animId][frame][i * 3 + 1];
			offsetY = frameData[animId][frame][i * 3 + 2];
			imageIndex = regionData[spriteIndex][0];
			srcX = regionData[spriteIndex][1];
			srcY = regionData[spriteIndex][2];
			srcW = regionData[spriteIndex][3];
			srcH = regionData[spriteIndex][4];
			// This centres the region on the 16-pixel tile; for example, tileX 2, srcW 10 and
			// offsetX 0 give 32 - 5 + 0 + 8 = 35.
			drawX = tileX * 16 - srcW / 2 + offsetX + 8;
			drawY = tileY * 16 - srcH / 2 + offsetY + 8;

			GameState.graphics.drawRegion(tileImages[imageIndex], srcX, srcY, srcW, srcH, regionData[spriteIndex].length < 6 ? 0 : regionData[spriteIndex][5], drawX - Camera.x, drawY - Camera.y, 0);
		}
		frame = (frame + 1) % frameData[animId].length;
	}
}
