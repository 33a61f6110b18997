/**
 * An action of /bin/sg.sg: up to five steps, each (effect of /bin/sk.sk, power, formula: 0
 * physical, 1 magic, 2 heal), and the status it may cause.
 */
public class Skill {
	/** Status: 0 dispel, 1 attack up, 2 defence up, 3 damage over time, 4 stun, 5 skip, 6 none. */
	public byte kind;
	public byte tier;
	/** Steps in params. */
	public byte count;
	public byte cost;
	/** 1 hits the whole side, any other value one unit. */
	public byte range;
	public short[][] params;
	public short power;
	public short turns;
	/** 0 the other side, 1 the own side. */
	public byte target;
	public byte element;
	/** Percent chance of the status. */
	public short chance;
	public short priority;
}
