/*
 * FileProvider subclass with no members of its own; all its behaviour is inherited.
 */
package com.evsarix;

import androidx.core.content.FileProvider;

public class ImageSelectorProvider extends FileProvider {
}
