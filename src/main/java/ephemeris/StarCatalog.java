/*
 * Loads a binary star catalogue from the class path into the stars list when the object is
 * constructed. It builds one OrbitingBody per record and keeps reading records until the stream
 * ends.
 */
package ephemeris;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StarCatalog {

    public final ArrayList<OrbitingBody> stars = new ArrayList<>();

    public StarCatalog() throws IOException {
        String resourcePath = "resources/data/Catalegs/hip_25.bin";
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
        BufferedInputStream buffer = new BufferedInputStream(stream);
        DataInputStream data = new DataInputStream(buffer);

        try {
            // Each record holds a UTF string, five floats, three UTF strings and an int. Only the
            // magnitude, the four coordinates and the last string are kept, and the loop ends only
            // on EOFException.
            while (true) {
                data.readUTF();
                float mag = data.readFloat();
                float ra = data.readFloat();
                float dec = data.readFloat();
                float longitude = data.readFloat();
                float latitude = data.readFloat();
                data.readUTF();
                data.readUTF();
                String name = data.readUTF();
                data.readInt();
                OrbitingBody star = new OrbitingBody();

                // Right ascension and declination are converted from degrees to radians, while the
                // longitude and latitude are stored exactly as read.
                star.setOrbit(name, new astro.CelestialBody(Math.toRadians(ra), Math.toRadians(dec)), 1, new double[2], mag);
                star.setApparentLongitude(longitude);
                star.setApparentLatitude(latitude);
                stars.add(star);
            }
        } catch (EOFException e) {
            stream.close();
            data.close();
            buffer.close();
        }
    }
}
