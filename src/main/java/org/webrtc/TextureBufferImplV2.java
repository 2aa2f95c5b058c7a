/*
 * Builds a copy of an existing texture buffer with the same size, type, texture id, matrix and
 * helpers, but with an empty release callback, so releasing the copy does not free the shared
 * texture.
 */
package org.webrtc;

public class TextureBufferImplV2 extends TextureBufferImpl {

    public TextureBufferImplV2(TextureBufferImpl buffer) {
        super(buffer.getWidth(), buffer.getHeight(), buffer.getType(), buffer.getTextureId(),
                buffer.getTransformMatrix(), buffer.getToI420Handler(), buffer.getYuvConverter(), new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }
}
