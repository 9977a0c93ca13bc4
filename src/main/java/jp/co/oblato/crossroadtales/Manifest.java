/*
 * Declares the RECEIVE_ADM_MESSAGE permission name as a string constant.
 */
package jp.co.oblato.crossroadtales;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_ADM_MESSAGE = "jp.co.oblato.crossroadtales.permission.RECEIVE_ADM_MESSAGE";
    }
}
