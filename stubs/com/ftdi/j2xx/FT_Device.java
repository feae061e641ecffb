/*
 * Stand-in for FTDI's D2xx device (com.ftdi.j2xx.FT_Device): only the members that
 * CanalUSB calls. What is written reaches the SAT at its end (if any) only when both
 * talk at the same baud rate; what the SAT answers is queued to be read. While
 * recusaAbertura is set, opening leaves it closed.
 */
package com.ftdi.j2xx;

import com.ixbefen.sat.simulado.SatSimulado;

import java.io.ByteArrayOutputStream;

public class FT_Device {

    final int vid;
    final int pid;
    final int type;
    public final SatSimulado sat;
    public boolean recusaAbertura = false;

    private boolean aberto = false;
    private int baudRate = 0;
    private byte[] fila = new byte[0];

    public FT_Device(int vid, int pid, int type, SatSimulado sat) {
        this.vid = vid;
        this.pid = pid;
        this.type = type;
        this.sat = sat;
    }

    synchronized void abre() {
        aberto = !recusaAbertura;
    }

    public synchronized boolean isOpen() {
        return aberto;
    }

    public synchronized void close() {
        aberto = false;
        fila = new byte[0];
    }

    /**
     * This stub only returns true; FTDI's driver sends the mode to the chip.
     */
    public boolean setBitMode(byte mascara, byte modo) {
        return true;
    }

    public synchronized boolean setBaudRate(int baud) {
        baudRate = baud;
        return true;
    }

    public boolean setDataCharacteristics(byte bits, byte stopBits, byte paridade) {
        return true;
    }

    public boolean setFlowControl(short controle, byte xon, byte xoff) {
        return true;
    }

    public void restartInTask() {
    }

    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) fila = new byte[0];
        return true;
    }

    public synchronized int getQueueStatus() {
        return fila.length;
    }

    public int read(byte[] dados, int quantidade) {
        return read(dados, quantidade, 0);
    }

    /**
     * This stub returns at once with whatever is queued and ignores timeout, whereas FTDI's driver
     * waits up to that many milliseconds for the requested bytes.
     */
    public synchronized int read(byte[] dados, int quantidade, long timeout) {
        int lidos = Math.min(quantidade, fila.length);
        System.arraycopy(fila, 0, dados, 0, lidos);
        byte[] resto = new byte[fila.length - lidos];
        System.arraycopy(fila, lidos, resto, 0, resto.length);
        fila = resto;
        return lidos;
    }

    public synchronized int write(byte[] dados, int quantidade, boolean espera) {
        if (!aberto) return 0;
        if ((sat != null) && (sat.baudRate == baudRate)) {
            ByteArrayOutputStream novaFila = new ByteArrayOutputStream();
            novaFila.write(fila, 0, fila.length);
            byte[] resposta = sat.recebe(dados, quantidade);
            novaFila.write(resposta, 0, resposta.length);
            fila = novaFila.toByteArray();
        }
        return quantidade;
    }
}
