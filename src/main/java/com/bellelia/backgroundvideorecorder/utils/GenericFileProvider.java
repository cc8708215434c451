package com.bellelia.backgroundvideorecorder.utils;

import androidx.core.content.FileProvider;

/**
 * App-specific {@link androidx.core.content.FileProvider} for sharing files
 * via content:// URIs.
 */
public class GenericFileProvider extends FileProvider {
}
