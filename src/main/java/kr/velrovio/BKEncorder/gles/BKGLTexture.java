package kr.velrovio.BKEncorder.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * One 2D texture of the current GL context. Call its methods on the GL thread. nTexID is -1 when
 * there is no texture.
 */
public class BKGLTexture {
	public int nTexID = -1;
	public int nBindTexWidth = 0;
	public int nBindTexHeight = 0;

	/** Uploads the bitmap, making a new texture when there is none in this context. */
	public void updateTexture(Bitmap bmp) {
		if (nTexID < 0 || !GLES20.glIsTexture(nTexID)) {
			int[] tex = new int[1];
			GLES20.glGenTextures(1, tex, 0);
			nTexID = tex[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexID);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexID);
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		nBindTexWidth = bmp.getWidth();
		nBindTexHeight = bmp.getHeight();
	}

	public void clearTexture() {
		if (nTexID >= 0) {
			GLES20.glDeleteTextures(1, new int[]{nTexID}, 0);
		}
		nTexID = -1;
		nBindTexWidth = 0;
		nBindTexHeight = 0;
	}
}
