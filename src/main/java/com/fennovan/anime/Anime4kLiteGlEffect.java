package com.fennovan.anime;

import android.content.Context;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Media3 {@link GlEffect} that wraps {@link Anime4kLiteShaderProgram}. The enabled flag is
 * shared with the shader program so it can be toggled at runtime.
 */
public final class Anime4kLiteGlEffect implements GlEffect {

  /**
   * Atomic so that a value set on any thread is seen when the shader program reads it in
   * drawFrame.
   */
  private final AtomicBoolean enabled;

  public Anime4kLiteGlEffect(boolean enabled) {
    this.enabled = new AtomicBoolean(enabled);
  }

  public boolean isEnabled() {
    return enabled.get();
  }

  public void setEnabled(boolean value) {
    enabled.set(value);
  }

  @Override
  public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) throws VideoFrameProcessingException {
    // Passes this same instance, not a copy, so later setEnabled calls reach the running program.
    return new Anime4kLiteShaderProgram(useHdr, enabled);
  }

  @Override
  public boolean isNoOp(int width, int height) {
    // Never a no-op, even while disabled: a pipeline may leave a no-op effect out of the chain, and
    // setEnabled(true) could then never take effect. The shader passes frames through when disabled.
    return false;
  }
}
