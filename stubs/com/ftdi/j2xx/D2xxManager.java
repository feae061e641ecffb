/*
 * Stand-in for FTDI's D2xx driver for Android (no registry serves it): only the
 * members that CanalUSB calls. The attached devices are the list dispositivos,
 * which starts as one SAT (VID 0x0403, PID 0xADA1, type 5, version 2, 3 000 000 baud).
 */
package com.ftdi.j2xx;

import android.content.Context;

import com.ixbefen.sat.simulado.SatSimulado;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2xxManager {

    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0;
    public static final byte FT_PURGE_RX = 1;

    public static class D2xxException extends IOException {
    }

    public static class FtDeviceInfoListNode {
        public int type;
    }

    /* Dispositivos conectados ao USB */
    public static final List<FT_Device> dispositivos = new ArrayList<>();

    static {
        dispositivos.add(new FT_Device(0x0403, 0xADA1, 5, new SatSimulado(2, 3000000)));
    }

    private static D2xxManager instancia = null;

    private final Set<Integer> idsRegistrados = new HashSet<>();
    private List<FT_Device> lista = new ArrayList<>();

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instancia == null) instancia = new D2xxManager();
        return instancia;
    }

    public boolean setVIDPID(int vid, int pid) {
        idsRegistrados.add((vid << 16) | pid);
        return true;
    }

    public int createDeviceInfoList(Context context) {
        lista = new ArrayList<>();
        for (FT_Device dispositivo : dispositivos) {
            if (idsRegistrados.contains((dispositivo.vid << 16) | dispositivo.pid)) lista.add(dispositivo);
        }
        return lista.size();
    }

    /**
     * Only type is set on each node in this stub, whereas FTDI's driver also fills fields such as
     * the serial number and the description.
     */
    public int getDeviceInfoList(int numero, FtDeviceInfoListNode[] nodes) {
        for (int i = 0; i < numero; i++) {
            nodes[i] = new FtDeviceInfoListNode();
            nodes[i].type = lista.get(i).type;
        }
        return numero;
    }

    public FT_Device openByIndex(Context context, int indice) {
        if (indice >= lista.size()) return null;
        FT_Device dispositivo = lista.get(indice);
        dispositivo.abre();
        return dispositivo;
    }
}
