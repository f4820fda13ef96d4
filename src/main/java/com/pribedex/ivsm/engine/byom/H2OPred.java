/*
 * Declares an empty public class with no fields or methods.
 */
package com.pribedex.ivsm.engine.byom;

public class H2OPred {

}
