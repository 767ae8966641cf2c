package com.fenremex.webprotectionlib.utils;

import androidx.core.content.FileProvider;

/** Wrapper class around FileProvider */
public class FileProviderForWP extends FileProvider {
}
