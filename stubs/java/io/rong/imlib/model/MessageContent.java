// Stand-in for the RongCloud IM SDK's io.rong.imlib.model.MessageContent: a message body that
// encodes itself to JSON bytes (decoded through its type's byte[] constructor).
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    public abstract byte[] encode();
}
