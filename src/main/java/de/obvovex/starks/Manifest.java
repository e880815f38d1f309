/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package de.obvovex.starks;

public final class Manifest {
public static final class permission {
public static final String C2D_MESSAGE="de.obvovex.starks.permission.C2D_MESSAGE";
}}
