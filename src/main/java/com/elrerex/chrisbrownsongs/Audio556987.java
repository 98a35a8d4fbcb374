package com.elrerex.chrisbrownsongs;

/**
 * SKELETON: to be written.
 */
public class Audio556987 extends Audio556984 {
}
