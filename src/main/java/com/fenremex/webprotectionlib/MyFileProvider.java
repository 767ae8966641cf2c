/*
 * An empty FileProvider subclass that adds no behaviour of its own.
 */
package com.fenremex.webprotectionlib;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {}
