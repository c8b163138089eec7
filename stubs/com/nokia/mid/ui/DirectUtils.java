/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. getDirectGraphics wraps a
 * MIDP 2.0 Graphics that draws into an image. MicroEmulator's drawRGB neither clips nor blends, so
 * drawPixels blends the pixels over the image's own pixels inside the clip and writes the result
 * back. The image comes from the Graphics' getImage() (org.microemu.device.DisplayGraphics), which
 * is called by name, since the MIDlet's class loader loads that interface a second time.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// The Graphics draws into one image for its whole life; it is looked up on first use.
			private Image image;

			private Image image() {
				if (image == null) {
					try {
						image = (Image) g.getClass().getMethod("getImage").invoke(g);
					} catch (Exception e) {
						throw new RuntimeException(e.toString());
					}
				}
				return image;
			}

			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				Image target = image();
				int left = Math.max(x, Math.max(g.getClipX(), 0));
				int top = Math.max(y, Math.max(g.getClipY(), 0));
				int right = Math.min(x + width, Math.min(g.getClipX() + g.getClipWidth(), target.getWidth()));
				int bottom = Math.min(y + height, Math.min(g.getClipY() + g.getClipHeight(), target.getHeight()));
				int w = right - left;
				int h = bottom - top;
				if (w <= 0 || h <= 0) {
					return;
				}
				int[] out = new int[w * h];
				target.getRGB(out, 0, w, left, top, w, h);
				for (int row = 0; row < h; ++row) {
					for (int col = 0; col < w; ++col) {
						int src = pixels[offset + (top - y + row) * scanlength + left - x + col];
						int a = transparency ? src >>> 24 : 255;
						int dst = out[row * w + col];
						int rgb = 0;
						for (int shift = 0; shift < 24; shift += 8) {
							int s = src >> shift & 0xff;
							int d = dst >> shift & 0xff;
							rgb |= (d + (s - d) * a / 255) << shift;
						}
						out[row * w + col] = 0xff000000 | rgb;
					}
				}
				g.drawRGB(out, 0, w, left, top, w, h, false);
			}

			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
					int format) {
				image().getRGB(pixels, offset, scanlength, x, y, width, height);
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == 8192) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == 16384) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == 180) {
					transform = Sprite.TRANS_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
