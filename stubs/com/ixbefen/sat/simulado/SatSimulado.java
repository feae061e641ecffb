/*
 * Stand-in for the SAT (the fiscal authenticator device) at the end of the FTDI device.
 * It speaks the protocol that CanalUSB writes and reads: a ping is answered with
 * "SAT<versao>", a command with its own text; after "0|0|2|<frame>|<baud>" it talks at
 * <baud> when that is above 0. It keeps the commands it received, in order. The bytes
 * in ruido go out once, as line noise before the next answer's frame.
 */
package com.ixbefen.sat.simulado;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class SatSimulado {

    static final int STX = 2;
    static final int ETX = 3;
    static final byte ACK_PARCIAL = 5;
    static final byte ACK = 6;
    static final byte NACK = 21;
    static final int TAMANHO_PACOTE = 1024;

    public final int versao;
    public int baudRate;
    public final List<String> comandosRecebidos = new ArrayList<>();
    public byte[] ruido = new byte[0];

    private enum Estado { esperandoSTX, tamanho, pacote, checksum, esperandoETX }

    private Estado estado = Estado.esperandoSTX;
    private int tamanho;
    private int bytesTamanho;
    private final ByteArrayOutputStream dados = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pacote = new ByteArrayOutputStream();
    private long checksum;
    private int bytesChecksum;

    public SatSimulado(int versao, int baudRate) {
        this.versao = versao;
        this.baudRate = baudRate;
    }

    /* Recebe os bytes escritos no canal e devolve o que o SAT responde */
    public byte[] recebe(byte[] entrada, int quantidade) {
        ByteArrayOutputStream resposta = new ByteArrayOutputStream();
        for (int i = 0; i < quantidade; i++) {
            int b = entrada[i] & 0xff;
            switch (estado) {
                case esperandoSTX:
                    if (b == STX) {
                        estado = Estado.tamanho;
                        tamanho = 0;
                        bytesTamanho = 0;
                        dados.reset();
                        pacote.reset();
                    }
                    break;
                case tamanho:
                    tamanho |= b << (8 * bytesTamanho++);
                    if (bytesTamanho == 4) estado = (tamanho > 0) ? Estado.pacote : Estado.esperandoETX;
                    break;
                case pacote:
                    pacote.write(b);
                    if (pacote.size() == Math.min(TAMANHO_PACOTE, tamanho - dados.size())) {
                        estado = Estado.checksum;
                        checksum = 0;
                        bytesChecksum = 0;
                    }
                    break;
                case checksum:
                    checksum |= (long) b << (8 * bytesChecksum++);
                    if (bytesChecksum < 4) break;
                    byte[] recebido = pacote.toByteArray();
                    pacote.reset();
                    boolean valido = checksum == calculaChecksum(recebido);
                    if (valido) dados.write(recebido, 0, recebido.length);
                    if (tamanho > 1) resposta.write(valido ? ACK_PARCIAL : NACK);
                    estado = (dados.size() < tamanho) ? Estado.pacote : Estado.esperandoETX;
                    break;
                case esperandoETX:
                    estado = Estado.esperandoSTX;
                    if (b == ETX) responde(resposta);
                    break;
            }
        }
        return resposta.toByteArray();
    }

    private void responde(ByteArrayOutputStream resposta) {
        byte[] recebido = dados.toByteArray();
        String texto;
        if (recebido.length == 1) {
            texto = "SAT" + versao;
        } else {
            texto = new String(inflate(recebido), StandardCharsets.UTF_8);
            comandosRecebidos.add(texto);
        }
        byte[] saida = deflate(texto.getBytes(StandardCharsets.UTF_8));
        resposta.write(ACK);
        resposta.write(ruido, 0, ruido.length);
        ruido = new byte[0];
        resposta.write(STX);
        for (int i = 0; i < 4; i++) resposta.write(saida.length >> (8 * i));
        resposta.write(saida, 0, saida.length);
        resposta.write(ETX);
        if (texto.startsWith("0|0|2|")) {
            int baud = Integer.parseInt(texto.split("\\|")[4]);
            if (baud > 0) baudRate = baud;
        }
    }

    static long calculaChecksum(byte[] dados) {
        long cks = 0;
        for (int i = 0; i < dados.length; i++) {
            cks ^= (long) (dados[i] & 0xff) << (8 * (i % 4));
        }
        return cks;
    }

    static byte[] deflate(byte[] dados) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(saida)) {
            zip.write(dados);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saida.toByteArray();
    }

    static byte[] inflate(byte[] dados) {
        try (InflaterInputStream unzip = new InflaterInputStream(new ByteArrayInputStream(dados))) {
            return unzip.readAllBytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
