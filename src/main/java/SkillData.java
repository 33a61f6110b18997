/**
 * Holds one skill's effect data, parsed by GameCanvas.parseSkill from fixed-size records.
 */
public class SkillData {
	public byte shake;
	public byte hitImage;
	public byte side;
	public boolean hasCasterEffect;
	public short power;
	public short range;
	public short effectImage;
	public short effectSprite;
	public byte element;
	public byte hitSprite;
	public byte[] portraitAnim;
}
