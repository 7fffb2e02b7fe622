/*
 * A checked exception with no members of its own beyond Exception's.
 */
package com.pelmetia.vk2.videomerge;

public class InputFileNotFoundException extends Exception {

}
