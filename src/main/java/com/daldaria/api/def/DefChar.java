/*
 * Names single characters as static char fields: lowercase letters, four punctuation marks,
 * digits, then uppercase letters. The fields are not final, so they are not compile-time constants
 * and cannot serve as switch case labels. Any assignment to one changes it for every reader.
 */
package com.daldaria.api.def;

public class DefChar
{
	/*
	 * minuscule
	 */

	public static char A =  'a';
	/**
	 * The lowercase letters continue from A, each field holding the lowercase letter its name
	 * spells.
	 */
	public static char B =  'b';
	public static char C =  'c';
	public static char D =  'd';
	public static char E =  'e';
	public static char F =  'f';
	public static char G =  'g';
	public static char H =  'h';
	public static char I =  'i';
	public static char J =  'j';
	public static char K =  'k';
	public static char L =  'l';
	public static char M =  'm';
	public static char N =  'n';
	public static char O =  'o';
	public static char P =  'p';
	public static char Q =  'q';
	public static char R =  'r';
	public static char S =  's';
	public static char T =  't';
	public static char U =  'u';
	public static char V =  'v';
	public static char W =  'w';
	public static char X =  'x';
	public static char Y =  'y';
	public static char Z =  'z';
	
	/**
	 * DOT is the period, PATH the forward slash, UNDER_SP the underscore and EXCLA_PO the
	 * exclamation mark.
	 */
	public static char DOT = '.';
	public static char PATH = '/';
	public static char UNDER_SP = '_';
	public static char EXCLA_PO = '!';
	
	
	/**
	 * Digit fields carry an N prefix because a Java identifier cannot start with a digit. N0 is
	 * the character '0', not the number 0, so its int value is 48.
	 */
	public static char N0 = '0';
	public static char N1 = '1';
	public static char N2 = '2';
	public static char N3 = '3';
	public static char N4 = '4';
	public static char N5 = '5';
	public static char N6 = '6';
	public static char N7 = '7';
	public static char N8 = '8';
	public static char N9 = '9';
	
	
	/*
	 * majuscule 
	 */
	public static char AU =  'A';
	/**
	 * Uppercase letters add a U suffix to the same letter, so AU is 'A' while A is 'a'.
	 */
	public static char BU =  'B';
	public static char CU =  'C';
	public static char DU =  'D';
	public static char EU =  'E';
	public static char FU =  'F';
	public static char GU =  'G';
	public static char HU =  'H';
	public static char IU =  'I';
	public static char JU =  'J';
	public static char KU =  'K';
	public static char LU =  'L';
	public static char MU =  'M';
	public static char NU =  'N';
	public static char OU =  'O';
	public static char PU =  'P';
	public static char QU =  'Q';
	public static char RU =  'R';
	public static char SU =  'S';
	public static char TU =  'T';
	public static char UU =  'U';
	public static char VU =  'V';
	public static char WU =  'W';
	public static char XU =  'X';
	public static char YU =  'Y';
	public static char ZU =  'Z';
	
}
