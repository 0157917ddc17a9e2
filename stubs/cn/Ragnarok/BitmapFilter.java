/*
 * changeStyle copies the pixels out of the bitmap and, for styles 3, 15 and 16, first computes a
 * blurred copy of the whole image. It then fills a new pixel array by a switch on the style
 * number, where each case mixes the pixel with its clamped neighbours, the blurred copy, a curve
 * or a window average. The options are read by position, and any that are missing take a fixed
 * default. The result is a new ARGB_8888 bitmap that keeps each pixel's alpha, and an unknown
 * style copies the pixels unchanged.
 */
package cn.Ragnarok;

import android.graphics.Bitmap;

/**
 * Stand-in for the android-image-filter library's BitmapFilter, which no registry here serves.
 * Own code: each style is simple per-pixel or small-kernel maths on the input's pixels, and the
 * input bitmap is never changed. Styles are numbered as in the library's documentation.
 */
public class BitmapFilter {
    public static Bitmap changeStyle(Bitmap bitmap, int style, Object... options) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] in = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        int[] blurred = null;
        if (style == 3) {
            blurred = blur(in, w, h, number(options, 0, 3).intValue() / 2, 0);
        } else if (style == 15 || style == 16) {
            double sigma = number(options, 0, 1).doubleValue();
            blurred = blur(in, w, h, (int) Math.ceil(sigma * 3), sigma);
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = in[i];
                int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255, gray = (r * 30 + g * 59 + b * 11) / 100;
                int left = in[y * w + Math.max(x - 1, 0)], up = in[Math.max(y - 1, 0) * w + x];
                int right = in[y * w + Math.min(x + 1, w - 1)], down = in[Math.min(y + 1, h - 1) * w + x];
                int edge = Math.abs(gray(right) - gray(left)) + Math.abs(gray(down) - gray(up));
                double distance = 0;
                switch (style) {
                    case 1:
                        out[i] = rgb(c, gray, gray, gray);
                        break;
                    case 2:
                        int relief = gray - gray(in[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)]) + 128;
                        out[i] = rgb(c, relief, relief, relief);
                        break;
                    case 3: case 15:
                        out[i] = blurred[i];
                        break;
                    case 4:
                        out[i] = oilPaint(in, w, h, x, y, number(options, 0, 3).intValue());
                        break;
                    case 5:
                        out[i] = rgb(c, number(options, 0, 255).intValue() * edge / 64,
                                number(options, 1, 255).intValue() * edge / 64, number(options, 2, 255).intValue() * edge / 64);
                        break;
                    case 6:
                        int size = Math.max(number(options, 0, 10).intValue(), 1);
                        out[i] = in[(y - y % size) * w + x - x % size];
                        break;
                    case 7:
                        int line = y % 2 == 0 ? gray : gray / 2;
                        out[i] = rgb(c, line, line + 20, line);
                        break;
                    case 8:
                        out[i] = rgb(c, 255 - r, 255 - g, 255 - b);
                        break;
                    case 9:
                        out[i] = rgb(c, gray < 128 ? 0 : 255, gray < 128 ? 0 : 255, gray < 128 ? 0 : 255);
                        break;
                    case 10:
                        out[i] = rgb(c, (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
                                (r * 272 + g * 534 + b * 131) / 1000);
                        break;
                    case 11:
                        out[i] = rgb(c, 5 * r - red(left) - red(right) - red(up) - red(down),
                                5 * g - green(left) - green(right) - green(up) - green(down),
                                5 * b - (left & 255) - (right & 255) - (up & 255) - (down & 255));
                        break;
                    case 12:
                        double radius = number(options, 0, w / 3).doubleValue();
                        distance = Math.hypot(x - number(options, 2, w / 2).doubleValue(), y - number(options, 1, h / 2).doubleValue());
                        int light = distance < radius ? (int) (150 * (1 - distance / radius)) : 0;
                        out[i] = rgb(c, r + light, g + light, b + light);
                        break;
                    case 13:
                        distance = Math.hypot(x - w / 2.0, y - h / 2.0) - number(options, 0, w / 2).doubleValue();
                        double shade = distance > 0 ? Math.max(0, 1 - distance / (w / 4.0)) : 1;
                        out[i] = rgb(c, (int) (curve(r) * shade), (int) (curve(g) * shade), (int) (curve(b) * shade));
                        break;
                    case 14:
                        out[i] = rgb(c, curve(curve(r)), curve(curve(g)), curve(curve(b)));
                        break;
                    case 16:
                        int glow = blurred[i];
                        out[i] = rgb(c, screen(r, red(glow)), screen(g, green(glow)), screen(b, glow & 255));
                        break;
                    case 17:
                        int sketch = 255 - edge * 2;
                        out[i] = rgb(c, sketch, sketch, sketch);
                        break;
                    case 18:
                        out[i] = motionBlur(in, w, h, x, y, number(options, 0, 10).intValue(), number(options, 1, 0).intValue());
                        break;
                    case 19:
                        out[i] = rgb(c, curve(gray) * 8 / 10, curve(gray) * 9 / 10, Math.min(255, curve(b) + 30));
                        break;
                    default:
                        out[i] = c;
                        break;
                }
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    private static Number number(Object[] options, int index, Number fallback) {
        return options.length > index ? (Number) options[index] : fallback;
    }

    private static int red(int c) {
        return (c >> 16) & 255;
    }

    private static int green(int c) {
        return (c >> 8) & 255;
    }

    private static int gray(int c) {
        return (red(c) * 30 + green(c) * 59 + (c & 255) * 11) / 100;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Keeps the alpha of c and clamps each channel. */
    private static int rgb(int c, int r, int g, int b) {
        return (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /** An S-shaped contrast curve. */
    private static int curve(int v) {
        return (int) (127.5 * (1 - Math.cos(Math.PI * v / 255)));
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    /** A weighted average over a square of the given radius: gaussian for sigma > 0, else flat. */
    private static int[] blur(int[] in, int w, int h, int radius, double sigma) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = 0, g = 0, b = 0, total = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int c = in[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)];
                        double weight = sigma > 0 ? Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma)) : 1;
                        r += red(c) * weight;
                        g += green(c) * weight;
                        b += (c & 255) * weight;
                        total += weight;
                    }
                }
                out[y * w + x] = rgb(in[y * w + x], (int) (r / total), (int) (g / total), (int) (b / total));
            }
        }
        return out;
    }

    /** The average colour of the most common of eight brightness levels around the pixel. */
    private static int oilPaint(int[] in, int w, int h, int x, int y, int radius) {
        int[] count = new int[8], r = new int[8], g = new int[8], b = new int[8];
        int best = 0;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int c = in[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)];
                int level = gray(c) * 8 / 256;
                count[level]++;
                r[level] += red(c);
                g[level] += green(c);
                b[level] += c & 255;
                best = count[level] > count[best] ? level : best;
            }
        }
        return rgb(in[y * w + x], r[best] / count[best], g[best] / count[best], b[best] / count[best]);
    }

    /** The average of the pixels along the path (xSpeed, ySpeed) that ends at this pixel. */
    private static int motionBlur(int[] in, int w, int h, int x, int y, int xSpeed, int ySpeed) {
        int steps = Math.max(Math.abs(xSpeed), Math.abs(ySpeed)), r = 0, g = 0, b = 0;
        for (int k = 0; k <= steps; k++) {
            int sx = steps == 0 ? x : x - xSpeed * k / steps, sy = steps == 0 ? y : y - ySpeed * k / steps;
            int c = in[Math.min(Math.max(sy, 0), h - 1) * w + Math.min(Math.max(sx, 0), w - 1)];
            r += red(c);
            g += green(c);
            b += c & 255;
        }
        return rgb(in[y * w + x], r / (steps + 1), g / (steps + 1), b / (steps + 1));
    }
}
