/*
 * Checks, with Robolectric and the GL shadow recording every draw, that the effect's shader
 * program keeps a positive configured size as its output size. Each frame is drawn as a
 * four-vertex triangle strip with uTexSize taken from that size and uEnabled following the
 * effect's current toggle, and the effect stays in the chain when disabled.
 */
package com.fennovan.anime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.opengl.GLES20;

import androidx.media3.common.util.Size;
import androidx.media3.effect.GlShaderProgram;

import com.fennovan.anime.stubs.ShadowGlDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Anime4kLiteGlEffectTest {

    @Test
    public void drawsEachFrameWithTheConfiguredSizeAndTheCurrentToggle() throws Exception {
        Anime4kLiteGlEffect effect = new Anime4kLiteGlEffect(true);
        // Building the program compiles both shaders with glslangValidator and links them.
        GlShaderProgram program = effect.toGlShaderProgram(RuntimeEnvironment.getApplication(), false);
        Anime4kLiteShaderProgram shader = (Anime4kLiteShaderProgram) program;
        assertEquals(new Size(1920, 1080), shader.configure(1920, 1080));
        assertFalse(effect.isNoOp(1920, 1080));

        shader.drawFrame(7, 0);
        ShadowGlDriver.Draw draw = lastDraw();
        assertEquals(GLES20.GL_TRIANGLE_STRIP, draw.mode);
        assertEquals(4, draw.count);
        assertArrayEquals(new float[] {1920, 1080}, (float[]) draw.uniforms.get("uTexSize"), 0f);
        assertArrayEquals(new int[] {1}, (int[]) draw.uniforms.get("uEnabled"));

        effect.setEnabled(false);
        // Still in the chain while disabled, so a later setEnabled(true) reaches the frames.
        assertFalse(effect.isNoOp(1920, 1080));
        assertFalse(new Anime4kLiteGlEffect(false).isNoOp(1920, 1080));
        shader.drawFrame(7, 33_333);
        assertArrayEquals(new int[] {0}, (int[]) lastDraw().uniforms.get("uEnabled"));

        // A width or height that is not positive, here 0 and -5, is raised to 1, so the next draw
        // gets uTexSize {1, 1}.
        assertEquals(new Size(1, 1), shader.configure(0, -5));
        shader.drawFrame(7, 66_666);
        assertArrayEquals(new float[] {1, 1}, (float[]) lastDraw().uniforms.get("uTexSize"), 0f);
        program.release();
    }

    /**
     * Only the last entry is read because draws() keeps every draw made so far, including those of
     * earlier frames.
     */
    private static ShadowGlDriver.Draw lastDraw() {
        List<ShadowGlDriver.Draw> draws = ShadowGlDriver.draws();
        return draws.get(draws.size() - 1);
    }
}
