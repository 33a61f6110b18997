/**
 * Filled field by field from one fixed-length record by GameCanvas.parseSkill.
 */
public class SkillData {
	public byte kind;
	public byte target;
	public byte slot;
	public boolean passive;
	public short power;
	public short range;
	public short cost;
	public short duration;
	public byte element;
	public byte tier;
	public byte[] params;
}
