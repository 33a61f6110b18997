/**
 * Sprites a stage loads for its map (ScreenManager.stage.loading) or for a while (extra).
 */
public class StageSprites {
	/**
	 * The constructor fills every slot, so no entry is null.
	 */
	Entry[] items;

	StageSprites(int count) {
		items = new Entry[count];
		for (int i = 0; i < count; i++) {
			items[i] = new Entry();
		}
	}

	static class Entry {
		int imageName;
		int spriteName;
	}
}
