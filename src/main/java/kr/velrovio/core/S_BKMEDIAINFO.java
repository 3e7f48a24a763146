package kr.velrovio.core;

/**
 * Media info that native BKCore.getMediaInfo fills: duration in ms, size, rotation in degrees and
 * the content's encryption type.
 */
public class S_BKMEDIAINFO {
	public long duration;
	public int width;
	public int height;
	public int rotation;
	public int enctype;
}
