/*
 * Draws an animated full-screen fragment shader with OpenGL ES 2.0 inside a GLSurfaceView.
 * onSurfaceCreated loads shader.glsl from assets, wraps it with a shared header and links it,
 * falling back to a built-in wave shader. onSurfaceChanged records the size. onDrawFrame fills the
 * view with one quad, feeding elapsed seconds to iTime and the view size to iResolution. After the
 * first frame it runs onReady once, and it runs onFrame after every frame.
 */
package app.input;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.arcade.callbacks.ClickRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class ShaderRenderer implements GLSurfaceView.Renderer {
    public final AssetManager assets;
    public final Runnable onFrame;
    public final Runnable onReady;
    /**
     * Attribute and uniform locations are -1 when absent, and onDrawFrame checks each one before
     * use.
     */
    public int positionAttrib;
    /**
     * Stays 0 when neither shader could be linked, in which case onDrawFrame only clears.
     */
    public int program;
    public int resolutionUniform;
    public int timeUniform;
    public FloatBuffer vertexBuffer;
    /**
     * iTime counts from construction, not from the first frame.
     */
    public final long startNanos = System.nanoTime();
    /**
     * These start at 1, so iResolution is not zero before onSurfaceChanged supplies the real size.
     */
    public int viewWidth = 1;
    public int viewHeight = 1;
    public boolean initialized = false;

    public ShaderRenderer(AssetManager assetManager, ClickRunnable clickRunnable, Runnable frameCallback) {
        this.assets = assetManager;
        this.onReady = clickRunnable;
        this.onFrame = frameCallback;
    }

    /**
     * Compiles a fixed vertex shader that passes aPos straight to clip space, together with the
     * given fragment source, and links them. Returns the program id, or 0 if either compile or the
     * link fails. Shaders are deleted after linking, since the program holds them.
     */
    public static int linkProgram(String str) {
        int vertexShader;
        int fragmentShader;
        vertexShader = GLES20.glCreateShader(35633);
        GLES20.glShaderSource(vertexShader, "attribute vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n");
        GLES20.glCompileShader(vertexShader);
        int[] iArr = new int[1];
        GLES20.glGetShaderiv(vertexShader, 35713, iArr, 0);
        if (iArr[0] == 0) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }
        fragmentShader = GLES20.glCreateShader(35632);
        GLES20.glShaderSource(fragmentShader, str);
        GLES20.glCompileShader(fragmentShader);
        int[] iArr2 = new int[1];
        GLES20.glGetShaderiv(fragmentShader, 35713, iArr2, 0);
        if (iArr2[0] == 0) {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }
        // A compile failure deletes the shader that did compile (deleting 0 is ignored) and
        // returns 0 before any program is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] iArr3 = new int[1];
        GLES20.glGetProgramiv(programId, 35714, iArr3, 0);
        if (iArr3[0] != 0) {
            return programId;
        }
        // A failed link frees the program and returns 0, the value onSurfaceCreated checks for.
        GLES20.glDeleteProgram(programId);
        return 0;
    }

    // Shadertoy-style sources only define mainImage, so a main() calling it is appended.
    public static String wrapShaderSource(String str) {
        // Every source gets a header with float precision and the iTime and iResolution uniforms;
        // a source with its own main() gets only that header.
        if (!str.contains("void main(")) {
            return "precision highp float;\nuniform float iTime;\nuniform vec3 iResolution;\n" + str + "\nvoid main() { mainImage(gl_FragColor, gl_FragCoord.xy); }\n";
        }
        return "precision highp float;\nuniform float iTime;\nuniform vec3 iResolution;\n".concat(str);
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public final void onDrawFrame(GL10 gl10) {
        GLES20.glClear(16384);
        // Drawing is skipped when there is no program or no aPos attribute, but the callbacks
        // below still run.
        if (this.program != 0 && this.positionAttrib >= 0) {
            GLES20.glUseProgram(this.program);
            float nanoTime = (float) (System.nanoTime() - this.startNanos);
            // Converts nanoseconds to seconds: 2.5e9 ns after construction gives an iTime of 2.5.
            float f = nanoTime / 1.0E9f;
            int i = this.timeUniform;
            if (i >= 0) {
                GLES20.glUniform1f(i, f);
            }
            int i2 = this.resolutionUniform;
            if (i2 >= 0) {
                GLES20.glUniform3f(i2, this.viewWidth, this.viewHeight, 1.0f);
            }
            GLES20.glEnableVertexAttribArray(this.positionAttrib);
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, 5126, false, 0, this.vertexBuffer);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionAttrib);
        }
        // onReady runs once, after the first frame, on the renderer's thread.
        if (!this.initialized) {
            this.initialized = true;
            this.onReady.run();
        }
        Runnable runnable = this.onFrame;
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public final void onSurfaceChanged(GL10 gl10, int i, int i2) {
        // The size is kept for iResolution, and the viewport covers the whole surface.
        this.viewWidth = i;
        this.viewHeight = i2;
        GLES20.glViewport(0, 0, i, i2);
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        String shaderSource;
        // Reads the asset in 4 KB chunks and decodes it as UTF-8; any failure, such as a missing
        // asset, leaves the source null.
        try (InputStream inputStream = this.assets.open("shader.glsl");
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] bArr = new byte[4096];
            while (true) {
                int i = inputStream.read(bArr);
                if (i <= 0) {
                    break;
                } else {
                    byteArrayOutputStream.write(bArr, 0, i);
                }
            }
            shaderSource = byteArrayOutputStream.toString("UTF-8");
        } catch (Exception unused) {
            shaderSource = null;
        }
        if (shaderSource == null) {
            shaderSource = "void mainImage(out vec4 color, in vec2 coord) {\n  vec2 uv = coord / iResolution.xy;\n  float wave = 0.08 * sin(uv.x * 9.0 + iTime * 0.35);\n  color = vec4(0.02, 0.10 + wave, 0.24 + uv.y * 0.12, 1.0);\n}\n";
        }
        int linkedProgram = linkProgram(wrapShaderSource(shaderSource));
        this.program = linkedProgram;
        if (linkedProgram == 0) {
            // Fall back to the built-in shader if the asset fails to compile or link.
            this.program = linkProgram(wrapShaderSource("void mainImage(out vec4 color, in vec2 coord) {\n  vec2 uv = coord / iResolution.xy;\n  float wave = 0.08 * sin(uv.x * 9.0 + iTime * 0.35);\n  color = vec4(0.02, 0.10 + wave, 0.24 + uv.y * 0.12, 1.0);\n}\n"));
        }
        // If the fallback also fails, program stays 0 and onDrawFrame skips drawing.
        this.positionAttrib = GLES20.glGetAttribLocation(this.program, "aPos");
        this.timeUniform = GLES20.glGetUniformLocation(this.program, "iTime");
        this.resolutionUniform = GLES20.glGetUniformLocation(this.program, "iResolution");
        // 32 bytes hold eight floats of four bytes each; GL reads them in native byte order, and
        // position(0) rewinds the buffer for glVertexAttribPointer.
        this.vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The corners (-1,-1), (1,-1), (-1,1) and (1,1) span the whole clip square.
        this.vertexBuffer.put(new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f}).position(0);
        GLES20.glClearColor(0.01f, 0.02f, 0.06f, 1.0f);
    }
}
