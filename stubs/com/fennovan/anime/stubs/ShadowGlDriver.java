/*
 * Stand-in for the GL driver (test side): there is no GPU on the machines that run this module's
 * tests, and Robolectric's own GLES20 shadow reports no attributes or uniforms. This shadow
 * extends Robolectric's with the calls that Media3's GlProgram and BaseGlShaderProgram make for
 * the sharpening effect. Shaders are compiled for real by Debian's glslangValidator (package
 * glslang-tools); a program links when it holds a compiled vertex and fragment shader; its active
 * attributes and uniforms are the ones its shaders declare. Uniform values and draw calls are kept
 * so that a caller can read them through draws(). Nothing is rendered.
 */
package com.fennovan.anime.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(GLES20.class)
public class ShadowGlDriver extends ShadowGLES20 {

    /** One draw call with the values of the drawing program's uniforms at that moment. */
    public static final class Draw {
        public final int mode;
        public final int first;
        public final int count;
        /** Uniform name to its value: an int[] or a float[]. */
        public final Map<String, Object> uniforms;

        Draw(int mode, int first, int count, Map<String, Object> uniforms) {
            this.mode = mode;
            this.first = first;
            this.count = count;
            this.uniforms = uniforms;
        }
    }

    private static final class Shader {
        final int type;
        String source = "";
        boolean compiled;
        String log = "";

        Shader(int type) {
            this.type = type;
        }
    }

    private static final class Program {
        final List<Shader> shaders = new ArrayList<>();
        boolean linked;
        /** Name to GL type, in declaration order; a variable's location is its index here. */
        final Map<String, Integer> attributes = new LinkedHashMap<>();
        final Map<String, Integer> uniforms = new LinkedHashMap<>();
        final Map<Integer, Object> values = new HashMap<>();
    }

    /**
     * Finds at most one attribute or uniform declaration per line and no arrays; a type missing
     * from TYPES is reported as 0, where a GL driver gives the variable's real type.
     */
    private static final Pattern DECLARATION = Pattern.compile(
            "^\\s*(attribute|uniform)\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*;",
            Pattern.MULTILINE);
    private static final Map<String, Integer> TYPES = Map.of(
            "int", GLES20.GL_INT,
            "vec2", GLES20.GL_FLOAT_VEC2,
            "vec4", GLES20.GL_FLOAT_VEC4,
            "sampler2D", GLES20.GL_SAMPLER_2D);

    private static final Map<Integer, Shader> shaders = new HashMap<>();
    private static final Map<Integer, Program> programs = new HashMap<>();
    private static final List<Draw> draws = Collections.synchronizedList(new ArrayList<>());
    private static Program current;

    /** Every draw call made so far, oldest first. */
    public static List<Draw> draws() {
        return draws;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        int id = ShadowGLES20.glCreateShader(type);
        shaders.put(id, new Shader(type));
        return id;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaders.get(shader).source = source;
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        Shader s = shaders.get(shader);
        String stage = s.type == GLES20.GL_VERTEX_SHADER ? "vert" : "frag";
        try {
            Process process = new ProcessBuilder("glslangValidator", "--stdin", "-S", stage)
                    .redirectErrorStream(true)
                    .start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(s.source.getBytes(StandardCharsets.UTF_8));
            }
            s.log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            s.compiled = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            s.log = "glslangValidator did not run: " + e;
            s.compiled = false;
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Only GL_COMPILE_STATUS is answered; for any other pname params is left as it was, unlike
        // GL, which also reports the shader type and the log lengths.
        if (pname == GLES20.GL_COMPILE_STATUS) {
            params[offset] = shaders.get(shader).compiled ? GLES20.GL_TRUE : GLES20.GL_FALSE;
        }
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return shaders.get(shader).log;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        programs.computeIfAbsent(program, id -> new Program()).shaders.add(shaders.get(shader));
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        Program p = programs.computeIfAbsent(program, id -> new Program());
        boolean vertex = false;
        boolean fragment = false;
        for (Shader s : p.shaders) {
            vertex |= s.compiled && s.type == GLES20.GL_VERTEX_SHADER;
            fragment |= s.compiled && s.type == GLES20.GL_FRAGMENT_SHADER;
            Matcher m = DECLARATION.matcher(s.source);
            while (m.find()) {
                Integer type = TYPES.getOrDefault(m.group(2), 0);
                (m.group(1).equals("attribute") ? p.attributes : p.uniforms).putIfAbsent(m.group(3), type);
            }
        }
        // Linking only checks for a compiled vertex and fragment shader, and every declared
        // variable becomes active; a GL driver also matches the stages' interfaces and counts as
        // active only the variables the shaders use.
        p.linked = vertex && fragment;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        Program p = programs.get(program);
        switch (pname) {
            case GLES20.GL_LINK_STATUS:
                params[offset] = p.linked ? GLES20.GL_TRUE : GLES20.GL_FALSE;
                break;
            case GLES20.GL_ACTIVE_ATTRIBUTES:
                params[offset] = p.attributes.size();
                break;
            case GLES20.GL_ACTIVE_UNIFORMS:
                params[offset] = p.uniforms.size();
                break;
            case GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH:
                params[offset] = maxNameLength(p.attributes);
                break;
            case GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH:
                params[offset] = maxNameLength(p.uniforms);
                break;
            default:
        }
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        // A fixed message replaces the driver's link log, and a linked program gets an empty one.
        return programs.get(program).linked ? "" : "a compiled vertex and fragment shader are needed";
    }

    @Implementation
    protected static void glGetActiveAttrib(int program, int index, int bufsize, int[] length,
            int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name,
            int nameOffset) {
        describe(programs.get(program).attributes, index, length, lengthOffset, size, sizeOffset,
                type, typeOffset, name, nameOffset);
    }

    @Implementation
    protected static void glGetActiveUniform(int program, int index, int bufsize, int[] length,
            int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name,
            int nameOffset) {
        describe(programs.get(program).uniforms, index, length, lengthOffset, size, sizeOffset,
                type, typeOffset, name, nameOffset);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return new ArrayList<>(programs.get(program).attributes.keySet()).indexOf(name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return new ArrayList<>(programs.get(program).uniforms.keySet()).indexOf(name);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        current = programs.get(program);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        current.values.put(location, new int[] {x});
    }

    @Implementation
    protected static void glUniform1iv(int location, int count, int[] v, int offset) {
        current.values.put(location, Arrays.copyOfRange(v, offset, offset + count));
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        current.values.put(location, Arrays.copyOfRange(v, offset, offset + 2 * count));
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        Map<String, Object> uniforms = new LinkedHashMap<>();
        int location = 0;
        for (String name : current.uniforms.keySet()) {
            uniforms.put(name, current.values.get(location++));
        }
        draws.add(new Draw(mode, first, count, uniforms));
    }

    private static int maxNameLength(Map<String, Integer> variables) {
        int max = 0;
        for (String name : variables.keySet()) {
            max = Math.max(max, name.length() + 1);
        }
        return max;
    }

    private static void describe(Map<String, Integer> variables, int index, int[] length,
            int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name,
            int nameOffset) {
        // bufsize is ignored, so the whole name and its terminating zero are written however long
        // it is, where GL cuts the name to bufsize; size is always 1, even where GL would give an
        // array's length.
        String variable = new ArrayList<>(variables.keySet()).get(index);
        byte[] bytes = variable.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, name, nameOffset, bytes.length);
        name[nameOffset + bytes.length] = 0;
        length[lengthOffset] = bytes.length;
        size[sizeOffset] = 1;
        type[typeOffset] = variables.get(variable);
    }
}
