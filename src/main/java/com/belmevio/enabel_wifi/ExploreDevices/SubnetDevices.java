package com.belmevio.enabel_wifi.ExploreDevices;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds the hosts of the local address's /24 that answer.
 */
public class SubnetDevices {

    public interface OnSubnetDeviceFound {
        void onDeviceFound(DeviceInfo device);
        void onFinished(ArrayList<DeviceInfo> devicesFound);
    }

    private static final int THREADS = 64;
    private static final int TIMEOUT_MS = 1000;

    private final String prefix;

    private SubnetDevices(String prefix) {
        this.prefix = prefix;
    }

    public static SubnetDevices fromLocalAddress() {
        String ip = IPTools.getLocalIPv4Address().getHostAddress();
        return new SubnetDevices(ip.substring(0, ip.lastIndexOf('.') + 1));
    }

    /**
     * Checks every address of the subnet in parallel and blocks until all are checked. Each host
     * that answers goes to onDeviceFound on a worker thread as it is found; onFinished then gets
     * all of them once, on the calling thread.
     */
    public void findDevices(final OnSubnetDeviceFound listener) {
        final ArrayList<DeviceInfo> devicesFound = new ArrayList<DeviceInfo>();
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        for (int host = 1; host < 255; host++) {
            final String ip = prefix + host;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (InetAddress.getByName(ip).isReachable(TIMEOUT_MS)) {
                            DeviceInfo device = new DeviceInfo(ip);
                            synchronized (devicesFound) {
                                devicesFound.add(device);
                            }
                            listener.onDeviceFound(device);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listener.onFinished(devicesFound);
    }
}
