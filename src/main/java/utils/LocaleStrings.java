/*
 * Loads localized day, month and compass-direction names once from an XML properties resource
 * chosen by locale, falling back to the English resource, and exposes them through static arrays.
 * Callers must call loadStrings before reading the arrays; until then every slot is null, and any
 * code missing from the file leaves its slot null.
 */
package utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LocaleStrings
{
    /**
     * The position of each code fixes the index its name gets in dayNames; monthCodes and
     * directionCodes work the same way.
     */
    private static final String[] dayCodes = { "di", "dl", "dm", "dx", "dj", "dv", "ds" };
    public static final String[] dayNames = new String[7];

    private static final String[] monthCodes = { "gen", "feb", "mar", "abr",
        "mai", "jun", "jul", "ago", "set", "oct", "nov", "des" };
    public static final String[] monthNames = new String[12];

    private static final String[] directionCodes = { "nord", "sud", "est", "oest" };
    public static final String[] directionNames = new String[4];

    /**
     * Set only after a successful load, so a failed attempt lets a later call try again.
     */
    public static boolean loaded = false;

    public static void loadStrings(String locale) {
	if(!loaded)
	{
            try
            {
                InputStream fileIn = Thread.currentThread().getContextClassLoader().
                        getResourceAsStream("resources/strings/strings." + locale);
                // try again if locale file wasn't found
                if (fileIn == null)
                  fileIn = Thread.currentThread().getContextClassLoader().
                          getResourceAsStream("resources/strings/strings.en");
                DataInputStream in = new DataInputStream(new BufferedInputStream(fileIn));
                Properties props = new Properties();
                // The resource must use the Java XML properties format; a malformed file throws an
                // IOException subclass, which is caught below and leaves loaded false.
                props.loadFromXML(in);
                in.close();

                for (int i=0; i<monthCodes.length; i++)
                    monthNames[i] = props.getProperty(monthCodes[i]);
                for (int i=0; i<dayCodes.length; i++)
                    dayNames[i] = props.getProperty(dayCodes[i]);
                for (int i=0; i<directionCodes.length; i++)
                    directionNames[i] = props.getProperty(directionCodes[i]);
                loaded = true;
            } catch (IOException ex) {
              ex.printStackTrace();
            }
        }
    }
}
