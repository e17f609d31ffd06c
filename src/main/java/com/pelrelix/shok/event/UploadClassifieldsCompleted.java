/*
 * Payload-free event; ClassifieldsFragment handles it on the main thread by reloading each list
 * page.
 */
package com.pelrelix.shok.event;

public class UploadClassifieldsCompleted {

}
