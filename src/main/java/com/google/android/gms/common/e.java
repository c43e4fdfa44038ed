/*
 * Acts as the Parcelable creator for ConnectionResult and writes its four fields to a Parcel.
 * Reading loops over field headers until the end position from a.a and switches on the low 16 bits
 * of each header: 1 is the status code, 2 the code, 3 a PendingIntent and 4 a message string. Any
 * other id goes to a.b.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

public final class e implements Parcelable.Creator {
    /**
     * Writes the four fields under ids 1 to 4, the same ids createFromParcel reads, between a b.a
     * call and a b.b call that share the returned position.
     */
    static void a(ConnectionResult target, Parcel dest, int flags) {
        int headerStart = b.a(dest, 20293);
        b.a(dest, 1, target.b);
        b.a(dest, 2, target.c);
        b.a(dest, 3, target.d, flags);
        b.a(dest, 4, target.e_2);
        b.b(dest, headerStart);
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        String msg = null;
        PendingIntent pendingIntent = null;
        // Fields missing from the parcel keep these defaults: 0 for both codes, null for the
        // intent and the message.
        int code = 0;
        int contentPos = a.a(source);
        int statusCode = 0;
        while (source.dataPosition() < contentPos) {
            int param = source.readInt();
            // Masking with 65535 keeps the low 16 bits of the header, which pick the field; for
            // example, a header whose low half is 3 reads the PendingIntent.
            switch (65535 & param) {
                case 1:
                    statusCode = a.e(source, param);
                    break;
                case 2:
                    code = a.e(source, param);
                    break;
                case 3:
                    pendingIntent = a.a(source, param, PendingIntent.CREATOR);
                    break;
                case 4:
                    msg = a.g(source, param);
                    break;
                default:
                    a.b(source, param);
                    break;
            }
        }
        // A ConnectionResult is returned only if reading ends exactly at the end position; a
        // position past it throws a.a_2 with the end in the message.
        if (source.dataPosition() == contentPos) {
            return new ConnectionResult(statusCode, code, pendingIntent, msg);
        }
        throw new a.a_2("Overread allowed size end=" + contentPos, source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }
}
