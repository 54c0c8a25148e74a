/*
 * Reads and writes versioned fields on an Android Parcel. b(int) starts each written field with a
 * length slot and the field id. a() later fills that slot with the byte count from the slot's
 * start to the current position. When reading, a(int) uses these lengths to hop from one field
 * header to the next inside [f, g). b() creates a nested instance over the same Parcel for a
 * sub-object, and the child shares the three lookup maps.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

class d_2 extends c_2 {
   private final int g;
   private final String h;
   /**
    * Id of the header read most recently by a(int), or -1 before any header is read.
    */
   private int k;
   /**
    * Id of the field being written, or -1 before the first b(int); a() does nothing while it is
    * negative.
    */
   private int i;
   /**
    * Read cursor: the position of the next field header, starting at f.
    */
   private int j;
   private final Parcel e;
   /**
    * Maps each written field id to the Parcel position of its length slot.
    */
   private final SparseIntArray d;
   private final int f;

   d_2(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
   }

   private d_2(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> methodMap, ArrayMap<String, Method> otherMethodMap, ArrayMap<String, Class> classMap) {
      super(methodMap, otherMethodMap, classMap);
      this.d = new SparseIntArray();
      this.i = -1;
      this.j = 0;
      this.k = -1;
      this.e = parcel;
      this.f = start;
      this.g = end;
      this.j = this.f;
      this.h = prefix;
   }

   // Writes the length of the current field into the slot reserved by b(int).
   @Override
   public void a() {
      // Example: the slot is at 100 and the position is now 140, so 40 is written at 100. The
      // length covers the slot, the id and the value, and then the position is restored to 140.
      int value = this.i;
      if (value >= 0) {
         value = this.d.get(value);
         int current = this.e.dataPosition();
         this.e.setDataPosition(value);
         this.e.writeInt(current - value);
         this.e.setDataPosition(current);
      }

   }

   @Override
   public void a(Parcelable parcelable) {
      this.e.writeParcelable(parcelable, 0);
   }

   @Override
   protected void a(CharSequence text) {
      TextUtils.writeToParcel(text, this.e, 0);
   }

   @Override
   public void a(String value) {
      this.e.writeString(value);
   }

   @Override
   public void a(boolean value) {
      this.e.writeInt(value ? 1 : 0);
   }

   @Override
   public void a(byte[] bytes) {
      if (bytes != null) {
         this.e.writeInt(bytes.length);
         this.e.writeByteArray(bytes);
      } else {
         // -1 marks null, and e() turns any negative length back into null.
         this.e.writeInt(-1);
      }

   }

   // Skips forward field by field until the given field id is reached or passed.
   @Override
   public boolean a(int fieldId) {
      // Each pass reads the header at j (length, then id) and advances j by that length, so j
      // lands on the next header.
      while(true) {
         if (this.j >= this.g) {
            if (this.k == fieldId) {
               return true;
            } else {
               return false;
            }
         }

         if (this.k == fieldId) {
            return true;
         }

         // Ids are compared as decimal text, so 12 sorts before 3 ("12" < "3") and the scan goes
         // on past it.
         if (String.valueOf(this.k).compareTo(String.valueOf(fieldId)) > 0) {
            return false;
         }

         this.e.setDataPosition(this.j);
         int size = this.e.readInt();
         this.k = this.e.readInt();
         this.j += size;
      }
   }

   @Override
   protected c_2 b() {
      Parcel parcel = this.e;
      // The child starts at the current position. Its end is this instance's end while no header
      // has been read (j still equals f); otherwise it ends at j.
      d_2 child = new d_2(parcel, parcel.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
      return child;
   }

   // Starts a field: reserves a length slot, then writes the field id.
   @Override
   public void b(int fieldId) {
      this.a();
      this.i = fieldId;
      this.d.put(fieldId, this.e.dataPosition());
      this.c(0);
      this.c(fieldId);
   }

   @Override
   public void c(int value) {
      this.e.writeInt(value);
   }

   @Override
   public boolean d() {
      boolean value;
      if (this.e.readInt() != 0) {
         value = true;
      } else {
         value = false;
      }

      return value;
   }

   @Override
   public byte[] e() {
      int length = this.e.readInt();
      if (length < 0) {
         return null;
      } else {
         byte[] bytes = new byte[length];
         this.e.readByteArray(bytes);
         return bytes;
      }
   }

   @Override
   protected CharSequence f() {
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
   }

   @Override
   public int g() {
      return this.e.readInt();
   }

   @Override
   public <T extends Parcelable> T h() {
      return this.e.readParcelable(d_2.class.getClassLoader());
   }

   @Override
   public String i() {
      return this.e.readString();
   }
}
