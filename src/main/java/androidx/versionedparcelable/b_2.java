/*
 * Reads a VersionedParcelable back out of a Bundle. The value stored under the key is itself a
 * Bundle, and its entry "a" must be a ParcelImpl that wraps the object.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.Parcelable;

public class b_2 {
   private b_2() {
   }

   public static <T extends VersionedParcelable> T a(Bundle bundle, String key) {
      // Any RuntimeException gives null, including the IllegalArgumentException thrown by
      // a(Parcelable).
      try {
         Bundle innerBundle = (Bundle)bundle.getParcelable(key);
         if (innerBundle == null) {
            return null;
         }

         innerBundle.setClassLoader(b_2.class.getClassLoader());
         return a(innerBundle.getParcelable("a"));
      } catch (RuntimeException e) {
         return null;
      }
   }

   public static <T extends VersionedParcelable> T a(Parcelable parcelable) {
      if (parcelable instanceof ParcelImpl) {
         return ((ParcelImpl)parcelable).getVersionedParcel();
      } else {
         throw new IllegalArgumentException("Invalid parcel");
      }
   }
}
