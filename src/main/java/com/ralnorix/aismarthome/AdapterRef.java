/*
 * Keeps one DeviceListAdapter, fixed when the object is built.
 */
package com.ralnorix.aismarthome;

class AdapterRef {
    final DeviceListAdapter outerAdapter;

    AdapterRef(DeviceListAdapter adapter) {
        this.outerAdapter = adapter;
    }
}
