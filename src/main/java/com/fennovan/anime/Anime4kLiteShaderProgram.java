/*
 * Draws each input frame through one full-screen GLSL pass that reads luma from a 3x3
 * neighborhood, computes a new luma value and shifts R, G and B by the same difference, so colour
 * offsets between channels are kept. configure records the frame size, and drawFrame uploads it as
 * uTexSize so the fragment shader can step exactly one texel to each neighbor. Nearly flat areas,
 * where seven of the samples span at most 0.018 in luma, take a short path that only blends toward
 * a weighted blur. The enabled flag is shared with the effect that creates this program; drawFrame
 * reads it for every frame, and when it is off the shader returns the source pixel unchanged. The
 * program is compiled in the constructor and deleted in release, so drawFrame runs only between
 * the two with the GL context current.
 */
package com.fennovan.anime;

import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GLSL shader program that refines the luma component of each frame and adds the luma change
 * back onto the RGB channels.
 */
final class Anime4kLiteShaderProgram extends BaseGlShaderProgram {

  /**
   * Passes clip-space corners straight through and maps them to texture coordinates: an x or y of
   * -1 becomes 0 and 1 stays 1, so the quad samples the whole input texture.
   */
  private static final String VERTEX_SHADER =
      "attribute vec4 aFramePosition;\n"
          + "varying vec2 vTexSamplingCoord;\n"
          + "void main() {\n"
          + "  gl_Position = aFramePosition;\n"
          + "  vTexSamplingCoord = vec2(aFramePosition.x * 0.5 + 0.5, aFramePosition.y * 0.5 + 0.5);\n"
          + "}\n";

  // Works on luma from the 3x3 neighborhood: low-contrast areas get a light blur, edges are
  // smoothed along the tangent, contrast-stretched, sharpened and clamped to the local range.
  private static final String FRAGMENT_SHADER =
      "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
          + "precision highp float;\n"
          + "#else\n"
          + "precision mediump float;\n"
          + "#endif\n"
          + "uniform sampler2D uTexSampler;\n"
          + "uniform vec2 uTexSize;\n"
          + "uniform int uEnabled;\n"
          + "varying vec2 vTexSamplingCoord;\n"
          + "\n"
          + "const vec3 LUMA = vec3(0.2126, 0.7152, 0.0722);\n"
          + "\n"
          + "float sampleLuma(vec2 uv) {\n"
          + "  return dot(texture2D(uTexSampler, uv).rgb, LUMA);\n"
          + "}\n"
          + "\n"
          + "float b3_1x(vec2 d, float c, float n, float s, float w, float e,\n"
          + "            float nw, float ne, float sw, float se) {\n"
          + "  vec2 a = abs(d);\n"
          + "  float h = d.x > 0.0 ? e : w;\n"
          + "  float v = d.y > 0.0 ? s : n;\n"
          + "  float k = d.y > 0.0 ? (d.x > 0.0 ? se : sw) : (d.x > 0.0 ? ne : nw);\n"
          + "  return mix(mix(c, h, a.x), mix(v, k, a.x), a.y);\n"
          + "}\n"
          + "\n"
          + "void main() {\n"
          + "  vec2 uv = vTexSamplingCoord;\n"
          + "  vec4 src = texture2D(uTexSampler, uv);\n"
          + "  if (uEnabled == 0) {\n"
          + "    gl_FragColor = src;\n"
          + "    return;\n"
          + "  }\n"
          + "\n"
          + "  vec2 pt = 1.0 / max(uTexSize, vec2(1.0));\n"
          + "  float yc  = dot(src.rgb, LUMA);\n"
          + "  float ynw = sampleLuma(uv + vec2(-pt.x, -pt.y));\n"
          + "  float yn  = sampleLuma(uv + vec2(  0.0, -pt.y));\n"
          + "  float yw  = sampleLuma(uv + vec2(-pt.x,   0.0));\n"
          + "  float ye  = sampleLuma(uv + vec2( pt.x,   0.0));\n"
          + "  float ys  = sampleLuma(uv + vec2(  0.0,  pt.y));\n"
          + "  float yse = sampleLuma(uv + vec2( pt.x,  pt.y));\n"
          + "\n"
          + "  float mn7 = min(min(min(ynw, yn), min(yw, yc)), min(min(ye, ys), yse));\n"
          + "  float mx7 = max(max(max(ynw, yn), max(yw, yc)), max(max(ye, ys), yse));\n"
          + "  float lc7 = mx7 - mn7;\n"
          + "  if (lc7 <= 0.018) {\n"
          + "    float blur7 = (yn + yw + ye + ys) * 0.125 + (ynw + yse) * 0.0625 + yc * 0.375;\n"
          + "    float flat_w = 0.35 * clamp(1.0 - (lc7 - 0.008) * 90.0, 0.0, 1.0);\n"
          + "    float yf = mix(yc, blur7, flat_w);\n"
          + "    gl_FragColor = vec4(clamp(src.rgb + vec3(yf - yc), 0.0, 1.0), src.a);\n"
          + "    return;\n"
          + "  }\n"
          + "\n"
          + "  float yne = sampleLuma(uv + vec2( pt.x, -pt.y));\n"
          + "  float ysw = sampleLuma(uv + vec2(-pt.x,  pt.y));\n"
          + "  float mn_a = min(mn7, min(yne, ysw));\n"
          + "  float mx_a = max(mx7, max(yne, ysw));\n"
          + "  float lc = mx_a - mn_a;\n"
          + "\n"
          + "  float gx = ((yne + 2.0 * ye + yse) - (ynw + 2.0 * yw + ysw)) * 0.125;\n"
          + "  float gy = ((ysw + 2.0 * ys + yse) - (ynw + 2.0 * yn + yne)) * 0.125;\n"
          + "  float g2 = gx * gx + gy * gy;\n"
          + "  float ig = inversesqrt(max(g2, 1e-12));\n"
          + "  float gmag = g2 * ig;\n"
          + "  vec2 nv = vec2(gx * ig, gy * ig);\n"
          + "  vec2 tv = vec2(-nv.y, nv.x);\n"
          + "\n"
          + "  float tp = b3_1x( tv, yc, yn, ys, yw, ye, ynw, yne, ysw, yse);\n"
          + "  float tm = b3_1x(-tv, yc, yn, ys, yw, ye, ynw, yne, ysw, yse);\n"
          + "  float p1 = b3_1x( nv, yc, yn, ys, yw, ye, ynw, yne, ysw, yse);\n"
          + "  float m1 = b3_1x(-nv, yc, yn, ys, yw, ye, ynw, yne, ysw, yse);\n"
          + "\n"
          + "  float p2v = p1;\n"
          + "  float m2v = m1;\n"
          + "  if (lc > 0.022) {\n"
          + "    vec2 off2 = nv * (2.0 * pt);\n"
          + "    p2v = sampleLuma(uv + off2);\n"
          + "    m2v = sampleLuma(uv - off2);\n"
          + "  }\n"
          + "\n"
          + "  float lo5 = min(min(m2v, m1), min(yc, min(p1, p2v)));\n"
          + "  float hi5 = max(max(m2v, m1), max(yc, max(p1, p2v)));\n"
          + "  float d5 = hi5 - lo5;\n"
          + "  float d3 = abs(p1 - m1);\n"
          + "\n"
          + "  float ilc = 1.0 / max(lc, 1e-3);\n"
          + "  float coh_t = 1.0 - clamp((abs(tp - yc) + abs(tm - yc)) / max(d5, 1e-4) * 1.6 - 0.12, 0.0, 1.0);\n"
          + "  float coh = 1.0 - clamp(abs(tp - tm) * ilc * 2.5 - 0.15, 0.0, 1.0);\n"
          + "  float edge = clamp((gmag * ilc - 0.10) * 3.0, 0.0, 1.0);\n"
          + "  float soft = clamp((0.88 - d3 / max(d5, 1e-4)) * 2.2, 0.0, 1.0);\n"
          + "  float lc_eff = d5 / max(sqrt(max(hi5, 0.04)), 0.35);\n"
          + "  float cg = clamp((lc_eff - 0.042) * 14.0, 0.0, 1.0) * clamp((d5 - 0.016) * 55.0, 0.0, 1.0);\n"
          + "  float noise_gate = clamp((lc / max(sqrt(max(mx_a, 0.04)), 0.40) - 0.036) * 22.0, 0.0, 1.0)\n"
          + "                   * clamp((lc - 0.016) * 60.0, 0.0, 1.0);\n"
          + "\n"
          + "  float y_t = yc + (0.5 * (tp + tm) - yc) * (0.65 * coh * edge * noise_gate);\n"
          + "  float lo = min(lo5, y_t);\n"
          + "  float hi = max(hi5, y_t);\n"
          + "  float rng = max(hi - lo, 1e-4);\n"
          + "  float t = clamp((y_t - lo) / rng, 1e-5, 1.0 - 1e-5);\n"
          + "  float e_exp = 1.0 + (0.16 * clamp((lc_eff - 0.07) * 6.0, 0.0, 1.0) * coh + 1.51 * soft * coh_t) * cg;\n"
          + "  float y_st = lo + rng / (1.0 + exp2(e_exp * log2((1.0 - t) / t)));\n"
          + "\n"
          + "  float s_n = y_st - 0.5 * (p1 + m1);\n"
          + "  float y_sh = y_st + 1.45 * s_n * edge * noise_gate;\n"
          + "\n"
          + "  float val1 = max(0.0, max(max(min(yn, ys), min(yw, ye)), max(min(ynw, yse), min(yne, ysw))) - yc);\n"
          + "  float vd = max(0.0, min(p1, m1) - y_t) * coh;\n"
          + "  float rd = max(0.0, y_t - max(p1, m1)) * coh;\n"
          + "  float shadow_ok = clamp((mx_a - 0.02) * 8.0, 0.0, 1.0);\n"
          + "\n"
          + "  float y_base = y_sh - val1 * 0.26 * noise_gate * shadow_ok - vd * 0.70 * noise_gate * shadow_ok;\n"
          + "  y_base = clamp(y_base, max(min(mn_a, lo5) - 0.5 * vd * shadow_ok, 0.0), min(mx_a + 0.60 * rd, 1.0));\n"
          + "\n"
          + "  float lap_c = 0.25 * (yn + ys + yw + ye) - yc;\n"
          + "  float lap_d = 0.25 * (ynw + yne + ysw + yse) - yc;\n"
          + "  float res = (tp + tm - 2.0 * yc) * 0.29615\n"
          + "            + (p1 + m1 - 2.0 * yc) * 0.33849\n"
          + "            + (p1 - m1) * 0.45356\n"
          + "            + (p2v + m2v - 2.0 * yc) * -0.07071\n"
          + "            + lap_c * -1.00493\n"
          + "            + lap_d * -0.67833\n"
          + "            + (y_base - yc) * -0.08051\n"
          + "            + (max(0.0, p1 - yc) + max(0.0, m1 - yc)) * -0.25286\n"
          + "            + (max(0.0, yc - p1) + max(0.0, yc - m1)) * -0.59134;\n"
          + "  float y_new = clamp(y_base + res * noise_gate,\n"
          + "                      max(min(mn_a, y_base) - 0.04, 0.0),\n"
          + "                      min(mx_a + 0.02, 1.0));\n"
          + "\n"
          + "  gl_FragColor = vec4(clamp(src.rgb + vec3(y_new - yc), 0.0, 1.0), src.a);\n"
          + "}\n";

  /**
   * Compiled once from both shader sources, reused for every frame and deleted in release.
   */
  private final GlProgram glProgram;
  /**
   * Same AtomicBoolean instance the effect holds, so its setEnabled changes the next drawn frame
   * without rebuilding this program.
   */
  private final AtomicBoolean enabled;

  /**
   * Default to 1 so uTexSize holds a usable size even before configure runs; configure keeps both
   * at least 1.
   */
  private int texWidth = 1;
  private int texHeight = 1;

  /**
   * useHdr goes only to the base class; the shader itself clamps every output channel to the range
   * 0 to 1.
   */
  Anime4kLiteShaderProgram(boolean useHdr, AtomicBoolean enabled) throws VideoFrameProcessingException {
    // A pool capacity of 1 gives this stage room for one output texture at a time.
    super(useHdr, /* texturePoolCapacity= */ 1);
    this.enabled = enabled;
    try {
      // Compiling or linking either shader can throw GlUtil.GlException, which the catch below
      // rewraps.
      glProgram = new GlProgram(VERTEX_SHADER, FRAGMENT_SHADER);
      // Supplies the four corners of the normalized -1 to 1 square, each as a 4-component
      // homogeneous vector, which drawFrame draws as a triangle strip covering the whole output.
      glProgram.setBufferAttribute(
          "aFramePosition",
          GlUtil.getNormalizedCoordinateBounds(),
          GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
    } catch (GlUtil.GlException e) {
      // Rewrapped so callers get the checked exception type that the Media3 methods declare.
      throw new VideoFrameProcessingException(e);
    }
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    // Clamped to at least 1: a 0x0 input still yields a 1x1 output and a texel step no larger than
    // the whole texture.
    texWidth = Math.max(1, inputWidth);
    texHeight = Math.max(1, inputHeight);
    // Output size equals input size; the pass filters pixels but does not scale them.
    return new Size(texWidth, texHeight);
  }

  @Override
  public void drawFrame(int inputTexId, long presentationTimeUs) throws VideoFrameProcessingException {
    try {
      // The program must be in use before its uniforms are set and bound.
      glProgram.use();
      // Binds the input frame to texture unit 0 for uTexSampler.
      glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0);
      // The shader turns this into a one-texel step: for a 1920x1080 frame pt is (1/1920, 1/1080),
      // so each neighbor sample lands exactly one pixel away from the center.
      glProgram.setFloatsUniform("uTexSize", new float[] {texWidth, texHeight});
      // Read fresh on every frame; a value of 0 makes the shader output the sampled source color
      // as is.
      glProgram.setIntUniform("uEnabled", enabled.get() ? 1 : 0);
      // Pushes the values set above and the aFramePosition buffer to GL, so the draw below sees
      // this frame's texture, size and flag.
      glProgram.bindAttributesAndUniforms();
      // Four vertices as a triangle strip form two triangles, so the fragment shader runs once for
      // every output pixel.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      // Raises any GL error left by the draw as GlUtil.GlException, caught below.
      GlUtil.checkGlError();
    } catch (GlUtil.GlException e) {
      // The timestamp ties the failure to the frame that was being drawn.
      throw new VideoFrameProcessingException(e, presentationTimeUs);
    }
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    // Base resources are released first, then the program compiled in the constructor.
    super.release();
    try {
      // After this call drawFrame can no longer use glProgram.
      glProgram.delete();
    } catch (GlUtil.GlException e) {
      throw new VideoFrameProcessingException(e);
    }
  }
}
