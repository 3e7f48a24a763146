package kr.velrovio.core;

/**
 * Swing-trace settings: BKSwingTrace.getAutoParameters fills the rates and intervals of the three
 * sections, runPoseTrace reads them with the section switches.
 */
public class S_BKSWINGINFO {
	public int samplerate1;
	public int samplerate2;
	public int samplerate3;
	public int refinterval1;
	public int refinterval2;
	public int refinterval3;
	public boolean bUsesSectino1;
	public boolean bUsesSectino2;
	public boolean bUsesSectino3;
	public boolean bUsesVer2;
}
