package com.dorsalia.datarbt;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/** Joins Arabic letters into their connected forms, for a TextView that does not shape them. */
public class ArabicUtilities {

	/** Text that cannot be shaped is returned as it is. */
	public static String reshape(String text) {
		try {
			return new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
		} catch (ArabicShapingException e) {
			return text;
		}
	}
}
