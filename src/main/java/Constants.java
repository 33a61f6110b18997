/**
 * Names the tile index that ScreenManager.render leaves out of its ground check.
 */
public class Constants {
	/** The map tile image that only serves to pre-render frames; it is released after. */
	static final int BLANK_TILE = 0;
}
