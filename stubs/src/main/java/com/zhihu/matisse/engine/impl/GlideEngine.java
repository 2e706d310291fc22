// Stand-in for Matisse's GlideEngine: the picker's thumbnail loader. The system picker that this
// Matisse stand-in opens draws its own thumbnails, so there is nothing for it to load.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
