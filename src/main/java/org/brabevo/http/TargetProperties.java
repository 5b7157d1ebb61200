package org.brabevo.http;

import java.io.File;

/**
 * Properties for any Target. 
 *
 */
public class TargetProperties {
    /**
     * Directory to which to write the received file.
     */
    public File outputDirectory;

    /**
     * gets the output directory for the file that was received by this target.
     * 
     * @return 
     */
    public File getOutputDirectory() {
        // The field is public, so it can also be set without going through this setter.
        return outputDirectory;
    }

    /**
     * Sets the output direcotry for a received file.
     * 
     * @param outputDirectory 
     */
    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }
    
    
}
