/*
 * Stand-in for WebRTC's VideoRenderer (org.webrtc.VideoRenderer, renamed yx.wbr.VR in the
 * vendor's build), which no registry serves: the frame type and the sink a video track renders to.
 */
package yx.wbr;

public class VR {

    /** A frame in I420: a full-size Y plane and quarter-size U and V planes. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final byte[][] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, byte[][] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }
}
