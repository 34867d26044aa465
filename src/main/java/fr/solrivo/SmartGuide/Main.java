/*
 * Declares an empty class with no fields or methods.
 */
package fr.solrivo.SmartGuide;

public class Main
{

}
