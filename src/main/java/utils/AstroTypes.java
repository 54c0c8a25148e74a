/*
 * Groups the enums shared by the astronomy code and converts the Language enum to and from
 * two-letter language codes.
 */
package utils;

/**
 * Enumeracions i tipus referents al problema astronòmic
 *
 */
public class AstroTypes {
	public enum Language {
		CATALA, CASTELLANO, ENGLISH
	}
	
	/**
	 * Maps CATALA to ca and CASTELLANO to es; any other value, which is only ENGLISH, gives en. A
	 * null language throws NullPointerException, since equals is called on it.
	 */
	public static String toCode(AstroTypes.Language language) {
		if (language.equals(Language.CATALA)) return "ca";
		if (language.equals(Language.CASTELLANO)) return "es";
		return "en";
	}
	
	/**
	 * Reverses toCode with a case-sensitive match: any code other than ca or es, such as fr or CA,
	 * yields ENGLISH, so toCode(fromCode("fr")) returns en. A null code throws
	 * NullPointerException.
	 */
	public static AstroTypes.Language fromCode(String code) {
		if (code.equals("ca")) return Language.CATALA;
		if (code.equals("es")) return Language.CASTELLANO;
		return Language.ENGLISH;
	}

	public enum RiseSetPhase {
		INICI, FINAL, LIMIT_NORD, LIMIT_SUD, LIMIT_NORD_CURT, LIMIT_SUD_CURT
	}
	
	public enum RiseSetPhaseExtremes {
		ORTO_I, OCAS_I, ORTO_IV, OCAS_IV, EXTREM_NORD, EXTREM_SUD
	}
	
	public enum CasSet {
		CAS1a, CAS1b, CAS1c, CAS2, CAS3
	}
	
	public enum Direction {
		NORD, SUD, EST, OEST
	}
	
	public enum ShadowType {
		OMBRA, PENOMBRA, CAP
	}
	
	public enum Alignment {
		CENTRE, INFERIOR, SUPERIOR
	}
	
	public enum MagnitudeType {
		OPTICA, FISICA, TOTAL
	}
	
	public enum Visibility {
		VISIBLE, INVISIBLE, COMENCA, ACABA, VISIBLE_MIG, VISIBLE_EXTREMS, IGNORAR
	}
	
	public enum TangencyType {
		EXTERNA, INTERNA, TANGENT, SECANT
	}

	public enum EpochType {
		J2000, TRUE_DATE, MEAN_DATE
	}
	
	public enum CelestialBody {
		SUN, SUN_MEEUS, MERCURY, VENUS, EARTH, MARS, JUPITER, SATURN, URANUS, NEPTUNE, PLUTO, EMB, MOON_MEEUS, MOON_ELP_MPP02, MOON_ELP2000_82B, STAR, MERCURI_SIMPLE, VENUS_SIMPLE, MART_SIMPLE,JUPITER_SIMPLE, SATURN_SIMPLE, URA_SIMPLE, NEPTU_SIMPLE
	}
	
	public enum OriginCenter {
		BARYCENTER, HELIOCENTER, GEOCENTER
	}
	
	public enum DistanceUnit {
		M, KM, UA, AL, PC
	}
}
