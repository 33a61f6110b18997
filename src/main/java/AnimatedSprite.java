/**
 * Draws the sprite on each update through Engine.spriteSheet.drawAnim and passes the returned
 * animation state back in on the next call. A change of animId resets that state to 0. Without
 * screenCoords, y and z are shifted by the camera plus 8. A mirror of 1 flips the draw, and a
 * positive timer drops by one each time the returned state is 0.
 */
public class AnimatedSprite {
	public short x;
	public short y;
	public short z;
	public short width;
	public short height;
	public short lastAnim = -1;
	public byte animId;
	public byte mirror;
	public short timer = -1;
	public int animState;
	public boolean active;


	public void update(boolean screenCoords) {
		if (!active) {
			return;
		}
		if (lastAnim != animId) {
			lastAnim = animId;
			animState = 0;
		}
		if (!screenCoords) {
			if (mirror == 1) {
				animState = Engine.spriteSheet.drawAnim(y - Camera.x + 8, z - Camera.y + 8, width, height, animId, animState, true, true);
			}
			else {
				animState = Engine.spriteSheet.drawAnim(y - Camera.x + 8, z - Camera.y + 8, width, height, animId, animState, false, true);
			}
		}
		else if (mirror == 1) {
			animState = Engine.spriteSheet.drawAnim(y, z, width, height, animId, animState, true, true);
		}
		else {
			animState = Engine.spriteSheet.drawAnim(y, z, width, height, animId, animState, false, true);
		}
		if (timer > 0 && animState == 0) {
			--timer;
		}
	}
}
