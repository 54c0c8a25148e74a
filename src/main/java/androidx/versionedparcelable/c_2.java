/*
 * Declares the abstract read and write operations of a versioned parcel and holds three maps of
 * reflective lookups given to the constructor. The maps are stored as passed and not copied, so
 * parcels built from the same maps share one cache. b() returns another c_2, and how that one's
 * caches are chosen is up to the subclass.
 */
package androidx.versionedparcelable;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * The part of the library's VersionedParcel that d_2 overrides, under the names d_2 gives it.
 */
abstract class c_2 {
   protected final ArrayMap<String, Method> a;
   protected final ArrayMap<String, Method> b;
   protected final ArrayMap<String, Class> c;

   c_2(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
      this.a = readCache;
      this.b = writeCache;
      this.c = parcelizerCache;
   }

   public abstract void a();
   public abstract void a(Parcelable parcelable);
   protected abstract void a(CharSequence text);
   public abstract void a(String value);
   public abstract void a(boolean value);
   public abstract void a(byte[] bytes);
   public abstract boolean a(int fieldId);
   protected abstract c_2 b();
   public abstract void b(int fieldId);
   public abstract void c(int value);
   public abstract boolean d();
   public abstract byte[] e();
   protected abstract CharSequence f();
   public abstract int g();
   public abstract <T extends Parcelable> T h();
   public abstract String i();
}
