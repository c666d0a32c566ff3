// Stand-in for RenderScript under Robolectric (a renderer, not rebuilt): Robolectric shadows, listed
// in src/test/resources/robolectric.properties, covering what FanProcessor calls. Each object gets
// its own id; each allocation holds its bytes. A YUV allocation holds the luma plane followed by
// the interleaved VU plane (NV21), and a copy addresses its source linearly, as a phone's driver
// does (offset = dataYoff x width + dataXoff); a read past the end throws. The blur is a plain
// box blur. The camera's part is receiveFrame: it queues a frame for the next ioReceive and calls
// the allocation's OnBufferAvailableListener.
package android.renderscript;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class RenderScriptStandIn {
    private static final AtomicLong nextId = new AtomicLong(1);

    private RenderScriptStandIn() {
    }

    /** Plays the camera: the frame is latched by the allocation's next ioReceive. */
    public static void receiveFrame(Allocation input, byte[] frame) {
        ShadowAllocation shadow = Shadow.extract(input);
        shadow.frames.add(frame);
        if (shadow.listener != null) shadow.listener.onBufferAvailable(input);
    }

    private static ClassParameter<?>[] idAndContext(RenderScript rs) {
        return new ClassParameter<?>[] {ClassParameter.from(long.class, nextId.incrementAndGet()),
                ClassParameter.from(RenderScript.class, rs)};
    }

    @Implements(RenderScript.class)
    public static class ShadowRenderScript {
        @Implementation
        protected static RenderScript create(Context context) {
            RenderScript rs = ReflectionHelpers.callConstructor(RenderScript.class, ClassParameter.from(Context.class, context));
            // mContext gets a counter value, not the native context handle the framework's create
            // makes.
            ReflectionHelpers.setField(rs, "mContext", nextId.incrementAndGet());
            return rs;
        }
    }

    @Implements(Element.class)
    public static class ShadowElement {
        private static Element create(RenderScript rs, Element.DataKind kind) {
            ClassParameter<?>[] ids = idAndContext(rs);
            return ReflectionHelpers.callConstructor(Element.class, ids[0], ids[1],
                    ClassParameter.from(Element.DataType.class, Element.DataType.UNSIGNED_8),
                    ClassParameter.from(Element.DataKind.class, kind), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(int.class, 1));
        }

        @Implementation
        protected static Element U8(RenderScript rs) {
            return create(rs, Element.DataKind.USER);
        }

        @Implementation
        protected static Element YUV(RenderScript rs) {
            return create(rs, Element.DataKind.PIXEL_YUV);
        }
    }

    @Implements(Type.Builder.class)
    public static class ShadowTypeBuilder {
        @RealObject private Type.Builder builder;

        @Implementation
        protected Type create() {
            RenderScript rs = ReflectionHelpers.getField(builder, "mRS");
            // Fields are copied straight over, skipping the framework builder's checks, which
            // throw for layouts such as a YUV type with a Z dimension.
            Type type = ReflectionHelpers.callConstructor(Type.class, idAndContext(rs));
            for (String[] field : new String[][] {{"mDimX", "mDimX"}, {"mDimY", "mDimY"}, {"mDimYuv", "mYuv"}, {"mElement", "mElement"}}) {
                ReflectionHelpers.setField(type, field[0], ReflectionHelpers.getField(builder, field[1]));
            }
            ReflectionHelpers.callInstanceMethod(type, "calcElementCount");
            return type;
        }
    }

    @Implements(Allocation.class)
    public static class ShadowAllocation {
        final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
        Allocation.OnBufferAvailableListener listener;
        byte[] data;
        int width;
        private Surface surface;

        @Implementation
        protected static Allocation createTyped(RenderScript rs, Type type, Allocation.MipmapControl mips, int usage) {
            ClassParameter<?>[] ids = idAndContext(rs);
            Allocation allocation = ReflectionHelpers.callConstructor(Allocation.class, ids[0], ids[1],
                    ClassParameter.from(Type.class, type), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(int.class, usage), ClassParameter.from(Allocation.MipmapControl.class, mips));
            ShadowAllocation shadow = Shadow.extract(allocation);
            shadow.width = type.getX();
            int pixels = type.getX() * type.getY();
            shadow.data = new byte[type.getYuv() != 0 ? pixels * 3 / 2 : pixels];
            return allocation;
        }

        @Implementation
        protected void setOnBufferAvailableListener(Allocation.OnBufferAvailableListener callback) {
            listener = callback;
        }

        @Implementation
        protected void ioReceive() {
            byte[] frame = frames.poll();
            if (frame != null) System.arraycopy(frame, 0, data, 0, Math.min(frame.length, data.length));
        }

        @Implementation
        protected synchronized Surface getSurface() {
            // Usage is not checked; the framework throws unless the allocation has USAGE_IO_INPUT.
            if (surface == null) surface = new Surface(new SurfaceTexture(false));
            return surface;
        }

        @Implementation
        protected void copy2DRangeFrom(int xoff, int yoff, int w, int h, Allocation source, int dataXoff, int dataYoff) {
            ShadowAllocation src = Shadow.extract(source);
            // No range check: the framework throws RSIllegalArgumentException for a region outside
            // the destination, while here it wraps into the next row or hits the array's end.
            int start = dataYoff * src.width + dataXoff;
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    data[(yoff + row) * width + xoff + col] = src.data[start + row * src.width + col];
                }
            }
        }

        @Implementation
        protected void copy2DRangeTo(int xoff, int yoff, int w, int h, byte[] out) {
            for (int row = 0; row < h; row++) {
                System.arraycopy(data, (yoff + row) * width + xoff, out, row * w, w);
            }
        }
    }

    @Implements(ScriptIntrinsicBlur.class)
    public static class ShadowScriptIntrinsicBlur {
        private int radius = 5;
        private Allocation input;

        @Implementation
        protected static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
            // The element is ignored; the framework throws unless it is U8 or U8_4.
            return ReflectionHelpers.callConstructor(ScriptIntrinsicBlur.class, idAndContext(rs));
        }

        @Implementation
        protected void setRadius(float value) {
            // Any radius is kept after rounding; the framework throws unless it is above 0 and at
            // most 25.
            radius = Math.round(value);
        }

        @Implementation
        protected void setInput(Allocation in) {
            input = in;
        }

        @Implementation
        protected void forEach(Allocation out) {
            ShadowAllocation src = Shadow.extract(input);
            ShadowAllocation dst = Shadow.extract(out);
            int w = src.width;
            int h = src.data.length / w;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sum = 0;
                    int count = 0;
                    for (int dy = Math.max(0, y - radius); dy <= Math.min(h - 1, y + radius); dy++) {
                        for (int dx = Math.max(0, x - radius); dx <= Math.min(w - 1, x + radius); dx++) {
                            sum += src.data[dy * w + dx] & 255;
                            count++;
                        }
                    }
                    dst.data[y * w + x] = (byte) (sum / count);
                }
            }
        }
    }
}
