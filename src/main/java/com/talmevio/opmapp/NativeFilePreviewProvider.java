/*
 * Empty FileProvider subclass; all content-URI file sharing behaviour is inherited.
 */
package com.talmevio.opmapp;

import androidx.core.content.FileProvider;

public class NativeFilePreviewProvider extends FileProvider {
}
