/*
 * A stage of a Pepiline. createInstance returns the handle of the native object that
 * Pepiline.add hands to the native pipeline.
 */
package jp.co.telvezo.aicfm.pepi;

public interface PepiNode {
    long createInstance();
}
