/*
 * Pairs macOS raw key codes with display names in fixed tables: keys that stay the same on every
 * layout, letters, digits, punctuation, keypad keys, and small per-layout tables that rename only
 * the codes whose printed character differs. Static initializer blocks then join these tables into
 * one combined list per layout, in source order, when the class is first loaded. Each combined
 * list is a plain concatenation, so one code can appear several times with different names, and a
 * layout table always comes after the US table whose entries it renames. All lists are public,
 * static and mutable, and nothing here searches or deduplicates them.
 */
package app.os.macos;

import app.categories.input.RawKeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Has no instance state or methods. Callers read the static lists directly, and every combined
 * list is complete once class initialization has finished.
 */
public class RawMacKeysTools {

	
	
	//////////////////////////
	// Container Keys Array //
	//////////////////////////
	
	//*
	//*	Universal Keys that are the same accross Countries on the Mac
	//*
	public static ArrayList<RawKeyInfo> keysUniversal = new ArrayList<RawKeyInfo>(Arrays.asList (
			
			// Return
			new RawKeyInfo(36, "Return"),
			new RawKeyInfo(76, "Enter"),
			
			new RawKeyInfo(48, "Tab"),
			new RawKeyInfo(49, "Space"),
			new RawKeyInfo(51, "Delete"),
			new RawKeyInfo(53, "Escape"),
			
			// Modifiers
			new RawKeyInfo(55, "Command"),
			new RawKeyInfo(56, "Shift"),
			new RawKeyInfo(57, "Capslock"),
			new RawKeyInfo(58, "Option"),
			new RawKeyInfo(59, "Control"),
			new RawKeyInfo(60, "Right Shift"),
			new RawKeyInfo(61, "Right Option"),
			new RawKeyInfo(62, "Right Control"),
			
			// Arrow keys
			new RawKeyInfo(123, "Left Arrow"),
			new RawKeyInfo(124, "Right Arrow"),
			new RawKeyInfo(125, "Down Arrow"),
			new RawKeyInfo(126, "Up Arrow"),
			
			// Etc
			new RawKeyInfo(72, "Volume Up"),
			new RawKeyInfo(73, "Volume Down"),
			new RawKeyInfo(74, "Mute"),
			new RawKeyInfo(114, "Help"),
			new RawKeyInfo(115, "Home"),
			new RawKeyInfo(116, "Page Up"),
			new RawKeyInfo(117, "Forward Delete"),
			new RawKeyInfo(119, "End"),
			new RawKeyInfo(121, "Page Down"),
			
			new RawKeyInfo(63, "Function"),

			// Function keys
			new RawKeyInfo(122, "F1"),
			new RawKeyInfo(120, "F2"),
			new RawKeyInfo(99, "F3"),
			new RawKeyInfo(118,	"F4"),
			new RawKeyInfo(96, "F5"),
			new RawKeyInfo(97, "F6"),
			new RawKeyInfo(98, "F7"),
			new RawKeyInfo(100, "F8"),
			new RawKeyInfo(101, "F9"),
			new RawKeyInfo(109, "F10"),
			new RawKeyInfo(103, "F11"),
			new RawKeyInfo(111, "F12"),
			new RawKeyInfo(105, "F13"),
			new RawKeyInfo(107, "F14"),
			new RawKeyInfo(113, "F15"),
			new RawKeyInfo(106, "F16"),
			new RawKeyInfo(64, "F17"),
			new RawKeyInfo(79, "F18"),
			new RawKeyInfo(80, "F19"),
			new RawKeyInfo(90, "F20")
		)
	);
	
	//*
	//*	Keys Big Alphabeth across Western Countries (U,D, etc)
	//*
	public static ArrayList<RawKeyInfo> keysAlphabeth = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(0, "A"),
		new RawKeyInfo(11, "B"),
		new RawKeyInfo(8, "C"),
		new RawKeyInfo(2, "D"),
		new RawKeyInfo(14, "E"),
		new RawKeyInfo(3, "F"),
		new RawKeyInfo(5, "G"),
		new RawKeyInfo(4, "H"),
		new RawKeyInfo(34, "I"),
		new RawKeyInfo(38, "J"),
		new RawKeyInfo(40, "K"),
		new RawKeyInfo(37, "L"),
		new RawKeyInfo(46, "M"),
		new RawKeyInfo(45, "N"),
		new RawKeyInfo(31, "O"),
		new RawKeyInfo(35, "P"),
		new RawKeyInfo(12, "Q"),
		new RawKeyInfo(15, "R"),
		new RawKeyInfo(1, "S"),
		new RawKeyInfo(17, "T"),
		new RawKeyInfo(32, "U"),
		new RawKeyInfo(9, "V"),
		new RawKeyInfo(13, "W"),
		new RawKeyInfo(7, "X"),
		new RawKeyInfo(16, "Y"),
		new RawKeyInfo(6, "Z")
	));
	
	//*
	//*	Numbers across Western Countries
	//*
	public static ArrayList<RawKeyInfo> keysNumbers = new ArrayList<RawKeyInfo>(Arrays.asList (
		new RawKeyInfo(29, "0"),
		new RawKeyInfo(18, "1"),
		new RawKeyInfo(19, "2"),
		new RawKeyInfo(20, "3"),
		new RawKeyInfo(21, "4"),
		new RawKeyInfo(23, "5"),
		new RawKeyInfo(22, "6"),
		new RawKeyInfo(26, "7"),
		new RawKeyInfo(28, "8"),
		new RawKeyInfo(25, "9")
	));
	
	//*
	//*	Misc Keys across Western Countries that is mostly the same
	//*
	public static ArrayList<RawKeyInfo> keysMisc = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(24, "="),
		new RawKeyInfo(27, "-"),
		new RawKeyInfo(41, ";"),
		new RawKeyInfo(39, "\""),
		new RawKeyInfo(43, ","),
		new RawKeyInfo(47, "."),
		new RawKeyInfo(44, "/"),
		new RawKeyInfo(42, "\\"),
		new RawKeyInfo(50, "`"),
		new RawKeyInfo(33, "["),
		new RawKeyInfo(30, "]")
	));
	
	//*
	//*	Keypad Keys
	//*
	public static ArrayList<RawKeyInfo> keysKeypad = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(65, "Keypad Decimal"),
		new RawKeyInfo(67, "Keypad Multiply"),
		new RawKeyInfo(69, "Keypad Plus"),
		new RawKeyInfo(71, "Keypad Clear"),
		new RawKeyInfo(75, "Keypad Divide"),
		new RawKeyInfo(76, "Keypad Enter"),
		new RawKeyInfo(78, "Keypad Minus"),
		new RawKeyInfo(81, "Keypad Equals"),
		new RawKeyInfo(82, "Keypad 0"),
		new RawKeyInfo(83, "Keypad 1"),
		new RawKeyInfo(84, "Keypad 2"),
		new RawKeyInfo(85, "Keypad 3"),
		new RawKeyInfo(86, "Keypad 4"),
		new RawKeyInfo(87, "Keypad 5"),
		new RawKeyInfo(88, "Keypad 6"),
		new RawKeyInfo(89, "Keypad 7"),
		new RawKeyInfo(91, "Keypad 8"),
		new RawKeyInfo(92, "Keypad 9")
	));

	//*
	//*	Azerty French Keys
	//*
	public static ArrayList<RawKeyInfo> keysAzertyFrench = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(12, "A"),
		new RawKeyInfo(11, "B"),
		new RawKeyInfo(8, "C"),
		new RawKeyInfo(2, "D"),
		new RawKeyInfo(14, "E"),
		new RawKeyInfo(3, "F"),
		new RawKeyInfo(5, "G"),
		new RawKeyInfo(4, "H"),
		new RawKeyInfo(34, "I"),
		new RawKeyInfo(38, "J"),
		new RawKeyInfo(40, "K"),
		new RawKeyInfo(37, "L"),
		new RawKeyInfo(41, "M"),
		new RawKeyInfo(45, "N"),
		new RawKeyInfo(31, "O"),
		new RawKeyInfo(35, "P"),
		new RawKeyInfo(0, "Q"),
		new RawKeyInfo(15, "R"),
		new RawKeyInfo(1, "S"),
		new RawKeyInfo(17, "T"),
		new RawKeyInfo(32, "U"),
		new RawKeyInfo(9, "V"),
		new RawKeyInfo(6, "W"),
		new RawKeyInfo(7, "X"),
		new RawKeyInfo(16, "Y"),
		new RawKeyInfo(13, "Z"),
		
		new RawKeyInfo(10, "@"),
		
		new RawKeyInfo(29, "à"),
		new RawKeyInfo(18, "&"),
		new RawKeyInfo(19, "é"),
		new RawKeyInfo(20, "\""),
		new RawKeyInfo(21, "'"),
		new RawKeyInfo(23, "("),
		new RawKeyInfo(22, "§"),
		new RawKeyInfo(26, "è"),
		new RawKeyInfo(28, "!"),
		new RawKeyInfo(25, "ç"),
		new RawKeyInfo(27, ")"),
		new RawKeyInfo(24, "-"),
		
		new RawKeyInfo(33, "^"),
		new RawKeyInfo(30, "$"),
		new RawKeyInfo(39, "ù"),
		new RawKeyInfo(42, "`"),
		new RawKeyInfo(50, "<"),

		new RawKeyInfo(46, ","),
		new RawKeyInfo(43, ";"),
		new RawKeyInfo(47, ":"),
		new RawKeyInfo(44, "="),

		// Function keys
		new RawKeyInfo(122, "F1"),
		new RawKeyInfo(120, "F2"),
		new RawKeyInfo(99, "F3"),
		new RawKeyInfo(118,	"F4"),
		new RawKeyInfo(96, "F5"),
		new RawKeyInfo(97, "F6"),
		new RawKeyInfo(98, "F7"),
		new RawKeyInfo(100, "F8"),
		new RawKeyInfo(101, "F9"),
		new RawKeyInfo(109, "F10"),
		new RawKeyInfo(103, "F11"),
		new RawKeyInfo(111, "F12"),
		new RawKeyInfo(105, "F13"),
		new RawKeyInfo(107, "F14"),
		new RawKeyInfo(113, "F15"),
		new RawKeyInfo(106, "F16"),
		new RawKeyInfo(64, "F17"),
		new RawKeyInfo(79, "F18"),
		new RawKeyInfo(80, "F19"),
		new RawKeyInfo(90, "F20"),

		// Return
		new RawKeyInfo(36, "Return"),
		new RawKeyInfo(76, "Enter"),
		
		new RawKeyInfo(48, "Tab"),
		new RawKeyInfo(49, "Space"),
		new RawKeyInfo(53, "Escape"),
		
		// Modifiers
		new RawKeyInfo(55, "Command"),
		new RawKeyInfo(56, "Shift"),
		new RawKeyInfo(57, "Capslock"),
		new RawKeyInfo(58, "Option"),
		new RawKeyInfo(59, "Control"),
		
		// Arrow keys
		new RawKeyInfo(123, "Left Arrow"),
		new RawKeyInfo(124, "Right Arrow"),
		new RawKeyInfo(125, "Down Arrow"),
		new RawKeyInfo(126, "Up Arrow"),
		
		// Etc
		new RawKeyInfo(114, "Help"),
		new RawKeyInfo(115, "Home"),
		new RawKeyInfo(116, "Page Up"),
		new RawKeyInfo(119, "End"),
		new RawKeyInfo(121, "Page Down"),
		
		// Keypad Keys
		
		new RawKeyInfo(65, "Keypad Decimal"),
		new RawKeyInfo(67, "Keypad Multiply"),
		new RawKeyInfo(69, "Keypad Plus"),
		new RawKeyInfo(75, "Keypad Divide"),
		new RawKeyInfo(76, "Keypad Enter"),
		new RawKeyInfo(78, "Keypad Minus"),
		new RawKeyInfo(81, "Keypad Equals"),
		new RawKeyInfo(82, "Keypad 0"),
		new RawKeyInfo(83, "Keypad 1"),
		new RawKeyInfo(84, "Keypad 2"),
		new RawKeyInfo(85, "Keypad 3"),
		new RawKeyInfo(86, "Keypad 4"),
		new RawKeyInfo(87, "Keypad 5"),
		new RawKeyInfo(88, "Keypad 6"),
		new RawKeyInfo(89, "Keypad 7"),
		new RawKeyInfo(91, "Keypad 8"),
		new RawKeyInfo(92, "Keypad 9")

	));
	
	//*
	//*	QWERTY US Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertyUS = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(0, "A"),
		new RawKeyInfo(11, "B"),
		new RawKeyInfo(8, "C"),
		new RawKeyInfo(2, "D"),
		new RawKeyInfo(14, "E"),
		new RawKeyInfo(3, "F"),
		new RawKeyInfo(5, "G"),
		new RawKeyInfo(4, "H"),
		new RawKeyInfo(34, "I"),
		new RawKeyInfo(38, "J"),
		new RawKeyInfo(40, "K"),
		new RawKeyInfo(37, "L"),
		new RawKeyInfo(46, "M"),
		new RawKeyInfo(45, "N"),
		new RawKeyInfo(31, "O"),
		new RawKeyInfo(35, "P"),
		new RawKeyInfo(12, "Q"),
		new RawKeyInfo(15, "R"),
		new RawKeyInfo(1, "S"),
		new RawKeyInfo(17, "T"),
		new RawKeyInfo(32, "U"),
		new RawKeyInfo(9, "V"),
		new RawKeyInfo(13, "W"),
		new RawKeyInfo(7, "X"),
		new RawKeyInfo(16, "Y"),
		new RawKeyInfo(6, "Z"),
		
		new RawKeyInfo(29, "0"),
		new RawKeyInfo(18, "1"),
		new RawKeyInfo(19, "2"),
		new RawKeyInfo(20, "3"),
		new RawKeyInfo(21, "4"),
		new RawKeyInfo(23, "5"),
		new RawKeyInfo(22, "6"),
		new RawKeyInfo(26, "7"),
		new RawKeyInfo(28, "8"),
		new RawKeyInfo(25, "9"),

		new RawKeyInfo(24, "="),
		new RawKeyInfo(27, "-"),
		new RawKeyInfo(41, ";"),
		new RawKeyInfo(39, "'"),
		new RawKeyInfo(43, ","),
		new RawKeyInfo(47, "."),
		new RawKeyInfo(44, "/"),
		new RawKeyInfo(42, "\\"),
		new RawKeyInfo(50, "`"),
		new RawKeyInfo(33, "["),
		new RawKeyInfo(30, "]")	
	));
	
	//*
	//*	QWERTY Dutch Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertyDutch = new ArrayList<RawKeyInfo>(Arrays.asList (	
		
		new RawKeyInfo(50, "@"),
		new RawKeyInfo(33, "¨"),
		new RawKeyInfo(30, "*"),
		
		new RawKeyInfo(10, "<")	 
	));
	
	//*
	//*	QWERTZ German Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertzGerman = new ArrayList<RawKeyInfo>(Arrays.asList (	
		new RawKeyInfo(6, "Y"),
		new RawKeyInfo(16, "Z"),
		
		new RawKeyInfo(27, "ß"),
		new RawKeyInfo(24, "´"),
		new RawKeyInfo(33, "ü"),
		new RawKeyInfo(39, "ä"),
		new RawKeyInfo(41, "ö"),
		new RawKeyInfo(42, "#"),
		new RawKeyInfo(50, "^"),
		
		new RawKeyInfo(30, "+"),
		
		new RawKeyInfo(10, "<")	 
	));
	
	//*
	//*	QWERTY Spanish Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertySpanish = new ArrayList<RawKeyInfo>(Arrays.asList (	
		
		new RawKeyInfo(39, "ç"),
		new RawKeyInfo(41, "ñ"),
		new RawKeyInfo(33, "´"),
		new RawKeyInfo(30, "+"),
		new RawKeyInfo(42, "º"),
		new RawKeyInfo(50, "<")	 
	));
	
	//*
	//*	QWERTY Ìtalian Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertyItalian = new ArrayList<RawKeyInfo>(Arrays.asList (	
		
		new RawKeyInfo(39, "à"),
		new RawKeyInfo(41, "ò"),
		new RawKeyInfo(33, "è"),
		new RawKeyInfo(30, "+"),
		new RawKeyInfo(42, "\\"),
		new RawKeyInfo(50, "<")	 
	));
	
	//*
	//*	QWERTY Portuguese Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertyPortuguese = new ArrayList<RawKeyInfo>(Arrays.asList (	
		
		new RawKeyInfo(39, "º"),
		new RawKeyInfo(41, "ç"),
		new RawKeyInfo(33, "´"),
		new RawKeyInfo(30, "+"),
		new RawKeyInfo(42, "~"),
		new RawKeyInfo(50, "<")	 
	));
	
	//*
	//*	QWERTY British Keys
	//*
	public static ArrayList<RawKeyInfo> keysQwertyBritish = new ArrayList<RawKeyInfo>(Arrays.asList (	
			new RawKeyInfo(39, "@"),
			new RawKeyInfo(42, "#"),
			new RawKeyInfo(10, "\\")
	));
	
	/**
	 * Starts empty and is filled by the static block below. Java runs static field initializers
	 * and static blocks in source order, so every table copied here must be declared above this
	 * point, or addAll would receive null and class initialization would fail.
	 */
	public static ArrayList<RawKeyInfo> keysAllDefault = new ArrayList<RawKeyInfo>();
	
	static {		
		// The universal table goes first, so code 76 enters this list as "Enter". The keypad table
		// later adds the same code again as "Keypad Enter".
		keysAllDefault.addAll(keysUniversal);
		// Letters, digits and punctuation come from three separate tables rather than from
		// keysQwertyUS. The misc table names code 39 as a double quote, while the US table that
		// the other combined lists use names it an apostrophe.
		keysAllDefault.addAll(keysAlphabeth);
		keysAllDefault.addAll(keysNumbers);
		keysAllDefault.addAll(keysMisc);
		// Only this list and the Dutch, German, Spanish, Italian, Portuguese and British lists get
		// code 71 "Keypad Clear", because it exists in keysKeypad but not in the AZERTY table.
		keysAllDefault.addAll(keysKeypad);
	}
	
	//*
	//*		AllKeys for French Language
	//*

	public static ArrayList<RawKeyInfo> keysAllFrenchAzerty = new ArrayList<RawKeyInfo>();
	
	static {				
		// Copies only the AZERTY table, which carries its own function, modifier, arrow and keypad
		// entries. It does not include several universal codes, such as 51 "Delete", 63 "Function"
		// and 117 "Forward Delete". ArrayList.addAll copies element references, so this list
		// shares its RawKeyInfo objects with keysAzertyFrench, but later adds or removes on that
		// table do not reach this list.
		keysAllFrenchAzerty.addAll(keysAzertyFrench);
	}

	
	//*
	//*		AllKeys for Dutch Language
	//*

	public static ArrayList<RawKeyInfo> keysAllDutch = new ArrayList<RawKeyInfo>();
	
	static {				
		// Same four-part recipe as the German, Spanish, Italian, Portuguese and British lists:
		// universal, the US base, the layout table, then keypad.
		keysAllDutch.addAll(keysUniversal);
		// Supplies every letter, digit and punctuation name. The layout table added next renames
		// some of these codes by appending a second entry, not by replacing the first.
		keysAllDutch.addAll(keysQwertyUS);
		// Code 50 now appears twice: first as "`" from the US table, then as "@" from here. Codes
		// 33 and 30 work the same way. Code 10 appears only once, because the US table has no
		// entry for it. A lookup that stops at the first match returns the US name, and one that
		// keeps the last match returns the Dutch name.
		keysAllDutch.addAll(keysQwertyDutch);
		keysAllDutch.addAll(keysKeypad);
	}

	//*
	//*		AllKeys for German Language
	//*

	public static ArrayList<RawKeyInfo> keysAllGerman = new ArrayList<RawKeyInfo>();
	
	static {				
		keysAllGerman.addAll(keysUniversal);
		keysAllGerman.addAll(keysQwertyUS);
		// Example of the overlap: code 6 appears as "Z" (US) and then as "Y" (German), and code 16
		// appears as "Y" and then as "Z". Code 27 appears as "-" and then as "ß", and code 41
		// appears as ";" and then as "ö".
		keysAllGerman.addAll(keysQwertzGerman);
		// The keypad table comes last, so code 76 appears once more after the universal "Enter",
		// this time as "Keypad Enter".
		keysAllGerman.addAll(keysKeypad);
	}

	//*
	//*		AllKeys for Spanish Language
	//*

	public static ArrayList<RawKeyInfo> keysAllSpanish = new ArrayList<RawKeyInfo>();
	
	static {				
		keysAllSpanish.addAll(keysUniversal);
		keysAllSpanish.addAll(keysQwertyUS);
		// Code 41 appears as ";" from the US table and then as "ñ". Code 42 appears as "\\" and
		// then as "º". The Spanish table has no code 10, so this list contains no entry for 10.
		keysAllSpanish.addAll(keysQwertySpanish);
		keysAllSpanish.addAll(keysKeypad);
	}

	//*
	//*		AllKeys for Italian Language
	//*

	public static ArrayList<RawKeyInfo> keysAllItalian = new ArrayList<RawKeyInfo>();
	
	static {				
		keysAllItalian.addAll(keysUniversal);
		keysAllItalian.addAll(keysQwertyUS);
		// The Italian table keeps code 42 as "\\", the same name the US table gives it, so that
		// code appears twice with identical names. Codes 39, 41 and 33 get new names: "à", "ò" and
		// "è".
		keysAllItalian.addAll(keysQwertyItalian);
		keysAllItalian.addAll(keysKeypad);
	}
	
	//*
	//*		AllKeys for Portuguese Language
	//*

	public static ArrayList<RawKeyInfo> keysAllPortuguese = new ArrayList<RawKeyInfo>();
	
	static {				
		keysAllPortuguese.addAll(keysUniversal);
		keysAllPortuguese.addAll(keysQwertyUS);
		// Code 41 appears as ";" and then as "ç", and code 42 appears as "\\" and then as "~".
		// Code 39 becomes "º" here, whereas in the Spanish list code 39 is "ç".
		keysAllPortuguese.addAll(keysQwertyPortuguese);
		keysAllPortuguese.addAll(keysKeypad);
	}
		
	//*
	//*		AllKeys for British Language
	//*

	public static ArrayList<RawKeyInfo> keysAllBritish = new ArrayList<RawKeyInfo>();
	
	static {				
		keysAllBritish.addAll(keysUniversal);
		keysAllBritish.addAll(keysQwertyUS);
		// Adds only three entries. Code 10 ("\\") is new, while codes 39 and 42 repeat US codes
		// with the names "@" and "#". Code 50 keeps only its US name "`", because the British
		// table does not rename it.
		keysAllBritish.addAll(keysQwertyBritish);
		// Appended last here as well, so the keypad codes 65 to 92 sit after all layout names.
		// None of the keypad codes collide with a layout-table code, apart from 76, which is
		// shared with the universal "Enter".
		keysAllBritish.addAll(keysKeypad);
	}
	
}
