package com.samsung.accessory.transport.assemble;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a message into frames of at most mMaxFragmentSize payload bytes, each with the classic
 * header and its fragmentation (0 whole, 1 first, 2 middle, 3 last). Subclasses frame otherwise.
 */
public class SAFragmenter {
    private static final String TAG = SAFragmenter.class.getSimpleName();

    protected int mSeqNum;
    protected int mMaxFragmentSize;
    protected final int mProcedure;

    public SAFragmenter(int maxFragmentSize, int procedure) {
        mMaxFragmentSize = maxFragmentSize;
        mProcedure = procedure;
    }

    public boolean isFragmentationRequired(int payloadLength) {
        return payloadLength > mMaxFragmentSize;
    }

    /**
     * Returns null when a frame could not be built. A message split into fragments is recycled,
     * since each fragment has its own buffer.
     */
    public List<SAMessageItem> prepareFragments(long accessoryId, SAMessage message) {
        boolean isFragmented = isFragmentationRequired(message.getPayloadLength());
        List<SAMessage> parts = isFragmented ? message.fragment(accessoryId, mMaxFragmentSize)
                : Collections.singletonList(message);
        List<SAMessageItem> result = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            int fragmentation = !isFragmented ? 0 : (i == 0 ? 1 : (i == parts.size() - 1 ? 3 : 2));
            SAMessage part = parts.get(i);
            part.setFragmentIndex(fragmentation);
            if (!SAProtocolFrameUtils.composeProtocolHeader(part, 0, fragmentation)) {
                SALog.e(TAG, "Error failed to compose the protocol frame!");
                if (isFragmented) {
                    for (SAMessage fragment : parts) {
                        fragment.getPayload().recycle();
                    }
                    message.getPayload().recycle();
                }
                return null;
            }
            SAMessageItem item = new SAMessageItem(accessoryId, part.getSessionId());
            item.setMessage(part);
            result.add(item);
        }
        if (isFragmented) {
            message.getPayload().recycle();
        }
        return result;
    }
}
