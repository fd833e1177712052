// Stand-in for LibretroDroid's GLRetroViewData (com.swordfish.libretrodroid): what GLRetroView
// loads, the core and game files, the core's directories and options.
package com.swordfish.libretrodroid;

import android.content.Context;

public final class GLRetroViewData {
    private String coreFilePath;
    private String gameFilePath;
    private String systemDirectory;
    private String savesDirectory;
    private boolean preferLowLatencyAudio;
    private boolean skipDuplicateFrames;
    private Variable[] variables = new Variable[0];

    /**
     * The context is ignored here, so both directories start null, while LibretroDroid defaults
     * them to the app's files directory.
     */
    public GLRetroViewData(Context context) {
    }

    public String getCoreFilePath() { return coreFilePath; }

    public void setCoreFilePath(String path) { coreFilePath = path; }

    public String getGameFilePath() { return gameFilePath; }

    public void setGameFilePath(String path) { gameFilePath = path; }

    public String getSystemDirectory() { return systemDirectory; }

    public void setSystemDirectory(String path) { systemDirectory = path; }

    public String getSavesDirectory() { return savesDirectory; }

    public void setSavesDirectory(String path) { savesDirectory = path; }

    public boolean getPreferLowLatencyAudio() { return preferLowLatencyAudio; }

    public void setPreferLowLatencyAudio(boolean value) { preferLowLatencyAudio = value; }

    public boolean getSkipDuplicateFrames() { return skipDuplicateFrames; }

    public void setSkipDuplicateFrames(boolean value) { skipDuplicateFrames = value; }

    public Variable[] getVariables() { return variables; }

    public void setVariables(Variable[] value) { variables = value; }
}
