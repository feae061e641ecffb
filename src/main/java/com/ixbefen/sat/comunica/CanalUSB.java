/*
 * Sends text commands to a SAT device over an FTDI USB serial link and returns its decoded text
 * reply. enviaUSB opens the first device of type 5, pings it to learn a version number and may
 * renegotiate the frame size and baud rate. It then sends the command with enviaProtocolo and
 * reads the answer with respostaSAT before closing the link. Outgoing commands are
 * deflate-compressed and framed as STX, a 4-byte little-endian length, 1024-byte blocks each
 * followed by an XOR checksum and a partial acknowledgement, then ETX. Every read goes through
 * leDados, which refills the shared bufferLeitura from index 0. inicializado, versaoSAT, baudRate,
 * openIndex and the frame sizes persist between calls, and envia passes each reply through
 * VerificaRetorno.
 */
package com.ixbefen.sat.comunica;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public class CanalUSB implements Canal {

    /**
     * Static, so it is shared by every instance; each constructor overwrites it, and abreConexao
     * uses whichever context was stored last.
     */
    static Context DeviceUARTContext = null;

    /**
     * Static and reassigned only when getInstance succeeds, so a failed lookup leaves any manager
     * obtained earlier in place.
     */
    static D2xxManager ftdid2xx = null;

    /**
     * Position in the device list where abreConexao starts searching. enviaUSB advances it after
     * every baud rate has failed, and abreConexao resets it to 0 once it runs past the end of the
     * list.
     */
    int openIndex = 0;

    private boolean debg = false;
    /**
     * readCompleted, dadosEsperados, timeoutLeitura and quantidadeLeitura hand data between
     * leDados and ReadAsyncTask. leDados writes the request and timeout; the task writes the count
     * received and the completion flag.
     */
    private Boolean readCompleted;
    private int dadosEsperados;
    private int timeoutLeitura;
    private int quantidadeLeitura;

    /**
     * Reads dadosEsperados bytes into bufferLeitura starting at indiceBufferLeitura, which leDados
     * resets to 0 beforehand, polling the device queue until the count is met or timeoutLeitura ms
     * have passed.
     */
    private class ReadAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int ret=0;
            int totalRecebido=0;
            int quantidadeDados=dadosEsperados;
            byte[] readData = new byte[quantidadeDados + 1];
            long timeout = System.currentTimeMillis();
            // The timeout is measured from the start of the whole read, not from each chunk, so a
            // 500 ms request ends 500 ms after it began even while bytes are still trickling in.
            while ((quantidadeDados > 0) && (false == verificaTimeout(timeout, timeoutLeitura))  && (ftDev != null)) {
                ret = ftDev.getQueueStatus();
                if (ret > 0) {
                    // Caps each read at the number still owed, so bytes beyond the request stay
                    // queued in the device for the next leDados call.
                    if (ret > quantidadeDados) ret = quantidadeDados;
                    ret = ftDev.read(readData, ret, timeoutLeitura);
                    if (ret > 0) {
                        for (int i = 0; i < ret; i++) {
                            // Requests must fit in bufferLeitura (8192 bytes); respostaSAT never
                            // asks for more than one frame, at most 4096 bytes.
                            bufferLeitura[indiceBufferLeitura + i] = readData[i];
                        }
                        totalRecebido += ret;
                        indiceBufferLeitura += ret;
                        quantidadeDados -= ret;
                    } else {
                        Loga("leDados() erro na leitura");
                    }
                }
            }
            if (quantidadeDados > 0)
                Loga("leDados() timeout " + timeoutLeitura + " no recebimento de " + quantidadeDados);
            // On a timeout this holds the partial count, which lets callers compare it with what
            // they asked for.
            quantidadeLeitura=totalRecebido;
            readCompleted = true;
            return null;
        }
    }

    /**
     * One receive buffer reused by every read. After each leDados, indiceBufferLeitura holds how
     * many bytes that read placed at the start of the buffer.
     */
    byte[] bufferLeitura;
    int tamanhoBufferLeitura = 8192;
    int indiceBufferLeitura = 0;

    /**
     * Decoded reply of the last exchange: enviaProtocolo sets it to null, respostaSAT starts it as
     * an empty string and fills it only for payloads longer than one byte.
     */
    String dadosRecebidos;
    int versaoSAT = 0;

    /**
     * tamanhoFrame is the frame size last agreed with the device, tamanhoFrameAtual the size to
     * ask for next, and menorFrameFalha the smallest size that has failed; falhaEnvio is the only
     * writer of menorFrameFalha.
     */
    int tamanhoFrame = 4096;
    public int tamanhoFrameAtual = 4096;
    int menorFrameFalha = 4096;
    /**
     * Current link rate, kept across calls, so a rate that worked is tried first next time.
     * novoBaud holds a requested rate, with 0 meaning none.
     */
    int baudRate = 3000000;
    int novoBaud = 0;

    /**
     * Set by a successful ping, which makes later PingSat calls return true at once; enviaUSB
     * clears it whenever a call yields no reply.
     */
    boolean inicializado = false;

    Canal.LogCanal logCanal = null;
    private FT_Device ftDev = null;

    private void Loga(String mensagem) {
        Log.i("CanalUSB", mensagem);
        if (logCanal != null) logCanal.Loga("CanalUSB", mensagem);
    }

    /**
     * States of the receive machine in respostaSAT. Several cases fall through into the next one,
     * so their order in the switch matters.
     */
    private enum estadoRecebeComando {
        recEsperandoComando,
        recEsperandoHeader,
        recProcessandoHeader,
        recEsperandoDados,
        recProcessandoDados,
        recEsperandoFim
    }

    static final byte STX = 2;
    static final byte ETX = 3;
    static final byte ACK_PARCIAL = 5;
    static final byte ACK = 6;
    static final byte NACK = 21;

    /**
     * Block size used when sending: a checksum and an acknowledgement wait follow every 1024
     * bytes. The 4096 value becomes the default receive frame size in configuraProtocolo.
     */
    static final int ACK_PARCIAL_FREQ_SAT = 1024;//deverá ser 1kb = 1024 bytes
    static final int ACK_PARCIAL_FREQ_PC = 4096;//deverá ser 4kb

    /* Construtor
     * @param parentContext Contexto utilizado pelo canal (Obrigatório)
     */
    public CanalUSB(Context parentContext) {
        DeviceUARTContext = parentContext;
        bufferLeitura = new byte[tamanhoBufferLeitura];
    }

    /**
     * The given rate replaces the default 3000000 as the first rate tried. enviaUSB still falls
     * back to 3000000 and 115200 when the device does not answer.
     */
    public CanalUSB(Context parentContext, int baud) {
        DeviceUARTContext = parentContext;
        bufferLeitura = new byte[tamanhoBufferLeitura];
        baudRate = baud;
    }

    /*
     * Construtor
     * @param parentContext Contexto utilizado pelo canal (Obrigatório)
     * @param novoLog Callback para recebimento de logs do canal (Opcional)
     */
    public CanalUSB(Context parentContext, LogCanal novoLog) {
        DeviceUARTContext = parentContext;
        bufferLeitura = new byte[tamanhoBufferLeitura];
        logCanal = novoLog;
    }

    /**
     * Configura o log para essa instancia
     *
     * @param novoLog
     */
    public void ConfiguraLog(LogCanal novoLog) {
        logCanal = novoLog;
    }


    /***
     * Alterar baudrate do equipamento
     *
     * @param novo_baudrate
     */
    public Boolean alteraBaudEquipamento(int novo_baudrate) {
        // Only 9600 to 3000000 inclusive is accepted; anything else leaves novoBaud unchanged. The
        // value is only stored here and takes effect on the next enviaUSB through
        // configuraProtocolo.
        if (novo_baudrate > 3000000) return false;
        if (novo_baudrate < 9600) return false;
        Loga("alteraBaudEquipamento() Alterar baud para: " + novo_baudrate);
        novoBaud = novo_baudrate;
        return true;
    }


    /**
     * Abertura de conexao com o equipamento.
     * Chamar o metodo enviaUSB para abrir a conexao e enviar o comando ao equipamento.
     *
     * @throws Exception
     */
    private boolean abreConexao() throws Exception {
        // An already open device makes this report failure without touching it. enviaUSB always
        // closes before looping again, so each attempt starts from a null device.
        if (null != ftDev) {
            return false;
        }
        try {
            ftdid2xx = D2xxManager.getInstance(DeviceUARTContext);
        } catch (D2xxManager.D2xxException e) {
            Loga("abreConexao() getInstance falhou");
            e.printStackTrace();
        }
        // Verifica se ocorreu algum erro
        if (ftdid2xx == null) {
            Loga("abreConexao() ftdid2xx nulo");
            return false;
        }

        // Set VID and PID for FT_Device class.
        ftdid2xx.setVIDPID(0x0403, 0xada1);
        // Cria lista de dispositivos conectados
        int numeroCanais = ftdid2xx.createDeviceInfoList(DeviceUARTContext);
        // An index past the end of the list is wrapped back to 0 and reported as failure, which
        // ends enviaUSB's retry loop.
        if (openIndex >= numeroCanais) {
            //se o ultimo canal nao for encontrado, retorna para o inicio
            Loga("abreConexao() dispositivo nao encontrado no indice: " + openIndex);
            openIndex = 0;
            return false;
        }
        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[numeroCanais];
        // Obtem a lista de dispositivos conectados
        ftdid2xx.getDeviceInfoList(numeroCanais, deviceList);

        //pular os dispositivos que nao sao o SAT
        while ((openIndex < numeroCanais) && (deviceList[openIndex].type != 5 /*SAT*/)) {
            openIndex++;
        }
        if (openIndex >= numeroCanais) {
            openIndex = 0;
            return false;
        }

        //Abre a conexao com o indice atual
        ftDev = ftdid2xx.openByIndex(DeviceUARTContext, openIndex);
        if (ftDev == null) {
            Loga("abreConexao() openByIndex falhou");
            return false;
        }

        // A handle that is not open is dropped, so later calls see a null device and return early.
        if (!ftDev.isOpen()) {
            //fracasso na abertura
            ftDev = null;
            return false;
        }
        ftDev.setBitMode((byte) 0, (byte) 0x00);

        // Seta a Baudrate
        ftDev.setBaudRate(baudRate);

        // Define os dados como 8 bits, 1 stop bit, sinal nao de paridade
        ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
        ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);

        Loga("abreConexao() SAT encontrado no canal: " + openIndex + " baud: " + baudRate);
        return true;
    }

    /**
     * Fechamento da conexao com o equipamento
     */
    private void fechaConexao() {
        // Locks on the device while closing it, then clears the field so abreConexao can open a
        // new handle.
        if (ftDev != null) {
            synchronized (ftDev) {
                if (true == ftDev.isOpen()) {
                    ftDev.close();
                }
                ftDev = null;
            }
        }
    }

    /**
     * Implementacao da rotina de leitura dos dados do canal com timeout
     *
     * @param quantidadeDados
     * @param tempo
     * @return
     */
    private int leDados(int quantidadeDados, int tempo) {
        // Returns 0 without reading when there is no open device or the count is not positive;
        // callers treat 0 as nothing received.
        if (ftDev == null) return 0;
        if (!ftDev.isOpen()) return 0;
        if (quantidadeDados <= 0) return 0;

        // The request goes through fields because the task takes no parameters;
        // indiceBufferLeitura is reset so the data lands at the start of bufferLeitura.
        dadosEsperados=quantidadeDados;
        timeoutLeitura=tempo;
        readCompleted=false;
        quantidadeLeitura=0;
        indiceBufferLeitura=0;
        ReadAsyncTask readAsyncTask = new ReadAsyncTask();
        try {
            // get() blocks the calling thread until doInBackground returns, so the result is ready
            // once this line completes.
            readAsyncTask.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // When waiting fails, the flag is set so the wait below ends, and whatever count the
            // task has stored is returned.
            readCompleted=true;
        } catch (ExecutionException e) {
            e.printStackTrace();
            readCompleted=true;
        }
        while (!readCompleted) {}
        return quantidadeLeitura;
    }

    private int leDadosAntigo(int quantidadeDados, int tempo) {
        int ret = 0;
        int totalRecebido = 0;

        if (ftDev == null) return 0;
        if (!ftDev.isOpen()) return 0;
        if (quantidadeDados <= 0) return 0;
        //Limpa buffer de recebimento
        ftDev.restartInTask();
        //Reseta o indice do buffer de recebimento
        indiceBufferLeitura = 0;
        byte[] readData = new byte[quantidadeDados + 1];
        long timeout = System.currentTimeMillis();
        while ((quantidadeDados > 0) && (false == verificaTimeout(timeout, tempo))) {
            ret = ftDev.getQueueStatus();
            if (ret > 0) {
                if (ret > quantidadeDados) ret = quantidadeDados;
                ret = ftDev.read(readData, ret, tempo);
                if (ret > 0) {
                    for (int i = 0; i < ret; i++) {
                        bufferLeitura[indiceBufferLeitura + i] = readData[i];
                    }
                    totalRecebido += ret;
                    indiceBufferLeitura += ret;
                    quantidadeDados -= ret;
                } else {
                    Loga("leDados() erro na leitura");
                }
            }
        }
        if (quantidadeDados > 0)
            Loga("leDados() timeout " + tempo + " no recebimento de " + quantidadeDados);
        return totalRecebido;
    }

    /**
     * Extrai um sub-array de um array
     *
     * @param dados  Array de origem
     * @param indice Indice em que sera extraido o sub-array
     * @return Sub-array contendo do indice ate o final
     */
    private byte[] indiceArray(byte[] dados, int indice) {
        // Copies everything from indice to the end of the array, or returns null when indice is at
        // or past the end. For example, a 10-byte array with indice 4 gives 6 bytes.
        byte[] subArray = null;
        int tamanho = dados.length - indice;
        if (tamanho > 0) {
            subArray = new byte[tamanho];
            System.arraycopy(dados, indice, subArray, 0, tamanho);
        }
        return subArray;
    }

    /**
     * Metodo otimizado para envio dos dados ao SAT
     *
     * @param dados      Array com os dados a serem enviados
     * @param quantidade Quantidade de dados a ser enviada
     * @return Quantidade de dados efetivamente enviada
     */
    private int enviaDados(byte[] dados, int quantidade) {
        // Returns 0 when there is no open device; enviaProtocolo ignores the count returned.
        if (ftDev == null) return 0;
        if (!ftDev.isOpen()) return 0;

        ftDev.restartInTask();
        return ftDev.write(dados, quantidade, true);
    }

    /**
     * Metodo para compressao da msg enviada
     *
     * @param dados Dados a serem comprimidos
     * @return Array com os dados comprimidos
     */
    private byte[] zipmsg(byte[] dados) {
        // Produces a zlib-format stream, the format InflaterInputStream expects in dzipmsg. The
        // loop drains output 8 KB at a time until the deflater reports it has finished.
        Deflater deflater = new Deflater();
        deflater.setLevel(6);
        deflater.setInput(dados);
        deflater.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf, 0, buf.length);
            baos.write(buf,0,byteCount);
        }
        deflater.end();
        return baos.toByteArray();
    }

    /**
     * Metodo para descompressao da resposta
     *
     * @param dados Dados a serem descomprimidos
     * @return Array com os dados descomprimido
     */
    private byte[] dzipmsg(byte[] dados) {
        // Inflates one byte at a time until end of stream. If an IOException occurs, the bytes
        // inflated so far are returned.
        InputStream in = new ByteArrayInputStream(dados);
        InflaterInputStream ini = new InflaterInputStream(in);
        ByteArrayOutputStream bout = new ByteArrayOutputStream(dados.length);
        int b;
        try {
            b = ini.read();
            while (b != -1) {
                bout.write(b);
                b = ini.read();
            }
            ini.close();
            bout.close();
        } catch (IOException e) {
        }
        return bout.toByteArray();
    }

    /**
     * Halves the requested frame size only while it still equals the agreed size, so several
     * failures before the next renegotiation halve it once. For example, 4096 becomes 2048, and
     * configuraProtocolo then offers 2048 on the next call; 32 is the floor.
     */
    private void falhaEnvio() {
        //diminui o tamanho do frame ate 32 bytes
        if (this.tamanhoFrame != this.tamanhoFrameAtual) return; //envio com erro, ignora o erro
        if (this.menorFrameFalha > this.tamanhoFrameAtual) {
            this.menorFrameFalha = this.tamanhoFrameAtual;
        }

        this.tamanhoFrameAtual /= 2;

        if (tamanhoFrameAtual < 32) tamanhoFrameAtual = 32;
    }

    /**
     * Maps a signed byte to 0..255, so (byte) 0xF0, which is -16, becomes 240.
     */
    private long byteUnsigned(byte dado) {
        return dado & 0xff;
    }

    /**
     * XORs the data as little-endian 32-bit words, filling a short last word with zero high bytes,
     * and returns the result little-endian. For example, bytes 01 02 03 04 05 give 0x04030201 ^
     * 0x05 = 0x04030204, returned as 04 02 03 04. tamanho must not exceed dados.length.
     */
    private byte[] calculaChecksum(byte[] dados, int tamanho) {
        long cks = 0;
        long parcial = 0;
        long tam = 0;
        int i = 0;

        while (tamanho > 0) {
            tam = tamanho;
            if (tam > 4) tam = 4;
            parcial = (byteUnsigned(dados[i]) | 0x00);//byte 0
            if (tam > 1) {
                parcial |= (byteUnsigned(dados[i + 1]) << 8);//byte 1
            }
            if (tam > 2) {
                parcial |= (byteUnsigned(dados[i + 2]) << 16);//byte 2
            }
            if (tam > 3) {
                parcial |= (byteUnsigned(dados[i + 3]) << 24);//byte 3
            }
            cks = (cks ^ parcial);
            //aponta ja para o proximo
            i += tam;
            //decrementa o tamanho testado
            tamanho -= tam;
        }
        byte[] checksum = new byte[4];
        checksum[0] = (byte) (cks & 0xff);
        checksum[1] = (byte) ((cks >> 8) & 0xff);
        checksum[2] = (byte) ((cks >> 16) & 0xff);
        checksum[3] = (byte) ((cks >> 24) & 0xff);
        return checksum;
    }

    /**
     * Discards stale input, first with a purge and then by reading until the queue is empty, so
     * old bytes are not taken as this command's acknowledgement. Requires a non-null device, which
     * enviaProtocolo checks first.
     */
    private void limpaDados() {
        //Limpa os dados de recepcao
        ftDev.purge(D2xxManager.FT_PURGE_RX);
        //Limpa dados recebidos
        int dadosBuffer = ftDev.getQueueStatus();
        while (dadosBuffer > 0) {
            byte[] readData = new byte[dadosBuffer];
            ftDev.read(readData, dadosBuffer);
            dadosBuffer = ftDev.getQueueStatus();
        }
    }

    /**
     * Returns 1 once the whole frame has been sent, or 0 when there is no device or a block
     * acknowledgement is neither NACK nor ACK_PARCIAL.
     */
    private int enviaProtocolo(String comando) {
        int tamanho = 0, tamanhoParcial = 0, indice = 0, pacote = 0, ponteiroUltimoEnvio = 0;
        byte[] cabecalho = new byte[6];
        byte[] OutData;
        byte Ack = 0;
        int i = 0;
        dadosRecebidos = null;
        // Commands of one character or fewer, such as the ping "\0", go out raw; longer ones are
        // compressed, so the header carries the compressed length.
        if (comando.length() > 1)
            OutData = zipmsg(comando.getBytes());
        else
            OutData = comando.getBytes();

        tamanho = OutData.length;

        if (ftDev == null) return 0;
        limpaDados();

        cabecalho[0] = STX;
        // Length in little-endian order, so 300 bytes become 2C 01 00 00.
        cabecalho[1] = (byte) (tamanho & 0xff);
        cabecalho[2] = (byte) (((tamanho) >> 8) & 0xff);
        cabecalho[3] = (byte) (((tamanho) >> 16) & 0xff);
        cabecalho[4] = (byte) (((tamanho) >> 24) & 0xff);
        cabecalho[5] = ETX;

        // A ping is sent as one 11-byte write: STX, length, the single byte, its checksum and ETX,
        // with no partial acknowledgement.
        if (comando.length() <= 1)//enviar um PING
        {
            byte[] ping = new byte[11];
            byte[] checksum = calculaChecksum(OutData, tamanho);
            ping[0] = STX;
            ping[1] = cabecalho[1];
            ping[2] = cabecalho[2];
            ping[3] = cabecalho[3];
            ping[4] = cabecalho[4];
            ping[5] = OutData[0];
            ping[6] = checksum[0];
            ping[7] = checksum[1];
            ping[8] = checksum[2];
            ping[9] = checksum[3];
            ping[10] = ETX;
            enviaDados(ping, 11);
            return 1;
        }
        // Only STX and the length are sent here; the ETX in cabecalho[5] is held back to close the
        // frame after the data.
        enviaDados(cabecalho, 5);
        while (tamanho > 0) {
            tamanhoParcial = tamanho;
            // Each piece stops at the 1024-byte block boundary, so every checksum covers exactly
            // one block. For example, 2500 bytes go as 1024, 1024 and 452, each followed by a
            // checksum and an acknowledgement wait.
            if (tamanhoParcial > (ACK_PARCIAL_FREQ_SAT - pacote))
                tamanhoParcial = (ACK_PARCIAL_FREQ_SAT - pacote);
            // indiceArray copies the whole remainder, but enviaDados writes only tamanhoParcial
            // bytes of it.
            enviaDados(indiceArray(OutData, indice), tamanhoParcial);
            indice += tamanhoParcial;
            //decrementar do tamanho total
            tamanho -= tamanhoParcial;
            //incrementa no pacote
            pacote += tamanhoParcial;
            if ((pacote >= ACK_PARCIAL_FREQ_SAT) || (tamanho == 0)) {
                //aguardar ack parcial
                byte[] checksum = calculaChecksum(indiceArray(OutData, ponteiroUltimoEnvio), pacote);
                enviaDados(checksum, 4);
                // Waits up to 1000 ms for the one-byte answer to the block.
                int ret = leDados(1, 1000);
                if (ret > 0)
                    Ack = bufferLeitura[0];
                else
                    Ack = 0;
                // A NACK rewinds indice and tamanho to the start of the block, so the same block
                // is sent again.
                if (Ack == NACK) {
                    //Nack (retornar o indice)
                    indice = ponteiroUltimoEnvio;
                    tamanho += pacote;
                } else if (Ack != ACK_PARCIAL) {
                    Loga("enviaProtocolo() Erro ack parcial: != " + String.format("%02X", Ack));
                    return 0;
                }
                // Starts counting the next block from the current position.
                pacote = 0;
                ponteiroUltimoEnvio = indice;
            }
        }
        //finaliza com ETX
        enviaDados(indiceArray(cabecalho, 5), 1);
        return 1;
    }

    private void enviaEstadoDLL(byte estado) {
        byte[] dados = new byte[1];
        dados[0] = estado;
        enviaDados(dados, 1);
    }

    /**
     * True once more than timeout milliseconds have passed since base.
     */
    private boolean verificaTimeout(long base, long timeout) {
        return (base + timeout) < System.currentTimeMillis();
    }

    //executa o logica da rotina de recebimento

    private int respostaSAT(int timeoutSegundos) {
        estadoRecebeComando EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
        long tamanhoComando = 0;
        byte rByte = 0;
        int tamanhoRestante = 0, tamanhoRecebido = 0, bytesRecebidos = 0, ret = 0;
        int tamanhoMaxFrame = 0, tamanhoVerifica = 0;
        int posicaoCks = 0;
        long timeout = 0;
        dadosRecebidos = "";
        ByteArrayOutputStream bufferDadosRecebidos = new ByteArrayOutputStream();

        tamanhoMaxFrame = tamanhoFrame;
        timeout = System.currentTimeMillis();
        // First waits for the device's ACK or NACK of the command just sent, discarding other
        // bytes, with up to 2000 ms per read.
        while (true) {
            ret = leDados(1, 2000);
            if (ret <= 0) break;
            rByte = bufferLeitura[0];
            if (rByte == NACK)
                break;
            else if (rByte == ACK)
                break;
            else {
                Loga("respostaSAT() byte invalido:" + rByte);
            }
            // The 2 s limit is checked only after an unexpected byte; an empty read has already
            // left the loop.
            if (verificaTimeout(timeout, 2000)) {
                Loga("respostaSAT() timeout no ACK");
                return -2;
            }
        }

        if (rByte == NACK) {
            Loga("respostaSAT() falha no envio");
            return -2;
        }
        if (rByte != ACK) {
            Loga("respostaSAT() nada recebido");
            return 0;
        }

        // The first pass reads the 5-byte header in recEsperandoComando and falls straight into
        // recEsperandoHeader to check that it is complete.
        while (true) {
            switch (EstadoRecebimento) {
                case recEsperandoComando: {
                    timeout = System.currentTimeMillis();
                    ret = leDados(5, timeoutSegundos * 1000);
                }
                case recEsperandoHeader: {
                    EstadoRecebimento = estadoRecebeComando.recEsperandoHeader;
                    if (indiceBufferLeitura >= 5) {
                        //vai para a proxima etapa de processamento do cabecalho
                        EstadoRecebimento = estadoRecebeComando.recProcessandoHeader;
                        break;
                    }
                    if (verificaTimeout(timeout, timeoutSegundos * 1000)) {
                        EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                        Loga("respostaSAT() timeout header");
                        return -1;
                    }
                }
                break;
                case recProcessandoHeader: {
                    EstadoRecebimento = estadoRecebeComando.recProcessandoHeader;
                    rByte = bufferLeitura[0];
                    // A header not starting with STX sends the machine back to
                    // recEsperandoComando, which reads a fresh 5 bytes.
                    if (rByte != STX) {
                        //falha
                        EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                        break;
                    } else {
                        // Rebuilds the little-endian length written the same way by
                        // enviaProtocolo.
                        tamanhoComando = (byteUnsigned(bufferLeitura[1]));//byte 0
                        tamanhoComando |= (byteUnsigned(bufferLeitura[2]) << 8);//byte 1
                        tamanhoComando |= (byteUnsigned(bufferLeitura[3]) << 16);//byte 2
                        tamanhoComando |= (byteUnsigned(bufferLeitura[4]) << 24);//byte 3
                        tamanhoRestante = (int) tamanhoComando;
                        timeout = System.currentTimeMillis();
                        bytesRecebidos = 0;
                        EstadoRecebimento = estadoRecebeComando.recEsperandoDados;
                        // tamanhoVerifica is the running byte offset where the current frame ends,
                        // so no read crosses a frame boundary. For example, with a 4096-byte frame
                        // and a 5000-byte payload the reads are 4096 and 904, each answered with
                        // ACK_PARCIAL.
                        tamanhoVerifica = tamanhoMaxFrame;
                    }
                }
                case recEsperandoDados: {
                    tamanhoRecebido = 0;
                    posicaoCks = 0;
                    while (tamanhoRestante > 0) {
                        bytesRecebidos = tamanhoRestante;
                        if (bytesRecebidos > (tamanhoVerifica - tamanhoRecebido))
                            bytesRecebidos = (tamanhoVerifica - tamanhoRecebido);
                        // Allows 500 ms per frame; the overall limit is checked only on partial
                        // reads.
                        ret = leDados(bytesRecebidos, 500);
                        if (ret == bytesRecebidos) {
                            bufferDadosRecebidos.write(bufferLeitura, 0, indiceBufferLeitura);
                            tamanhoRecebido += bytesRecebidos;
                            tamanhoRestante -= bytesRecebidos;
                            tamanhoVerifica += tamanhoMaxFrame;
                            posicaoCks = tamanhoRecebido;
                            enviaEstadoDLL(ACK_PARCIAL);
                        } else if (ret == 0) {
                            EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                            falhaEnvio();
                            enviaEstadoDLL(ETX);
                            Loga("respostaSAT() nada recebido");
                            return -1;
                        } else {
                            if (verificaTimeout(timeout, timeoutSegundos * 1000)) {
                                EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                                falhaEnvio();
                                enviaEstadoDLL(ETX);
                                Loga("respostaSAT() timeout recebimento");
                                return -1;
                            }
                            Loga("respostaSAT() recebimento incompleto");
                            enviaEstadoDLL(NACK);
                        }
                    }
                    //Se todos os dados nao tiverem sido recebidos retornar ao inicio
                    if (tamanhoRestante != 0) break;
                    EstadoRecebimento = estadoRecebeComando.recProcessandoDados;
                }
                case recProcessandoDados: {
                    //Acrescenta um byte zero ao final dos dados recebidos
                    bufferLeitura[0] = 0;
                    EstadoRecebimento = estadoRecebeComando.recEsperandoFim;
                    // Written into the reply stream after the payload and before decompression.
                    bufferDadosRecebidos.write(bufferLeitura, 0, 1);
                }
                case recEsperandoFim: {
                    // Allows 100 ms for the closing ETX.
                    ret = leDados(1, 100);
                    if (ret >= 1) {
                        rByte = bufferLeitura[0];
                    } else {
                        rByte = 0;
                    }
                    if (rByte == ETX) {
                        // ACK confirms the whole reply to the device.
                        enviaEstadoDLL(ACK);
                        EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                        // A zero length is reported as 1 so callers see success. Lengths of 1 or
                        // less skip decompression and leave dadosRecebidos empty.
                        if (tamanhoComando == 0) tamanhoComando = 1;
                        if (tamanhoComando > 1) {
                            byte[] dadosDescompressos = dzipmsg(bufferDadosRecebidos.toByteArray());
                            dadosRecebidos = new String(dadosDescompressos, Charset.forName("UTF8"));
                        }
                        return (int) tamanhoComando;
                    } else if (ret == 0) {
                        EstadoRecebimento = estadoRecebeComando.recEsperandoComando;
                        falhaEnvio();
                        enviaEstadoDLL(ETX);
                        Loga("respostaSAT() ETX nao recebido");
                        return -1;
                    } else {
                        Loga("respostaSAT() ETX invalido");
                        falhaEnvio();
                        enviaEstadoDLL(ETX);
                        return -1;
                    }
                }
            }
        }

    }

    /*
     * Envia um ping ao SAT
     */
    private boolean PingSat() {
        // Sends the raw "\0" ping and allows 1 s for the reply. A decoded reply starting with
        // "SAT" sets inicializado and parses the rest as versaoSAT, so "SAT2" gives 2 and a
        // non-numeric tail gives 0. While inicializado stays true, the version from the last
        // successful ping is kept.
        int ret = 0;
        if (inicializado) return true;

        enviaProtocolo("\0");
        ret = respostaSAT(1);
        // respostaSAT returns the compressed payload length, so the decoded text length is checked
        // separately before taking its first three characters.
        if (ret >= 3) {
            ret = dadosRecebidos.length();
            if (ret < 3) {
                Loga("PingSat() dados invalidos");
            }
        }
        if (ret >= 3) {
            if (dadosRecebidos.substring(0, 3).compareTo("SAT") == 0) {
                try {
                    versaoSAT = Integer.parseInt(dadosRecebidos.substring(3));
                } catch (Exception e) {
                    versaoSAT = 0;
                }
                inicializado = true;
                Loga("PingSat() ping: sucesso");
            }
            Loga("PingSat() ping: " + dadosRecebidos);
        } else {
            Loga("PingSat() ping: falha");
        }
        return inicializado;
    }

    /**
     * Resets tamanhoFrame to 4096, then returns false for version 0 and ignores any requested baud
     * for version 1. It returns true without sending anything when the frame size has not shrunk
     * and no new rate is pending. Otherwise it sends the frame size and rate, and a reply longer
     * than 2 makes the smaller frame size the agreed one.
     */
    private boolean configuraProtocolo() {
        tamanhoFrame = ACK_PARCIAL_FREQ_PC;

        if (versaoSAT == 0) return false;

        if (versaoSAT == 1) novoBaud = 0;

        if ((tamanhoFrameAtual == tamanhoFrame) && ((novoBaud == baudRate) || (novoBaud == 0)))
            return true;

        //Se tiver um novo baudrate ou a versao do SAT mudar enviar o comando
        Loga("configuraProtocolo() Configurando protocolo em: " + tamanhoFrameAtual + " e baud: " + novoBaud);
        String comando = "0|0|2|" + tamanhoFrameAtual + "|" + novoBaud;
        enviaProtocolo(comando);
        int ret = respostaSAT(1);
        if (ret > 2) {
            Loga("configuraProtocolo() finalizado com sucesso");
            tamanhoFrame = tamanhoFrameAtual;
            return true;
        }
        return false;
    }

    /**
     * Sends command 6 with the given code, carrying a CFe whose versaoDadosEnt attribute is 400000
     * 'X' characters, with a 22 s timeout. It then restores dadosRecebidos so the caller's reply
     * survives.
     */
    private void TestaPacote(String cod) {
        String anterior = dadosRecebidos;
        String comm1 = "6|2|" + cod + "|";
        String comm2 = "<CFe><infCFe versaoDadosEnt=\"";
        byte[] brkBuffer = new byte[400000];
        Arrays.fill(brkBuffer, (byte) 'X');
        String str = "Z";
        try {
            str = new String(brkBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        comm2 += str + "\"></infCFe></CFe>";
        comm1 += comm2;
        enviaUSB(comm1, 22);
        dadosRecebidos = anterior;
    }

    /**
     * Splits command and reply on '|'. The first command field is the command number and the third
     * is codAt. Only versaoSAT 1 gets the special cases below. Any exception, such as a
     * non-numeric field, is printed and the original reply is returned.
     */
    private String VerificaRetorno(String comando, String retorno) {
        String[] params;
        boolean corIO = false;
        String codAt = "";
        String delims = "\\|";
        int numComando = 0;
        if (comando == null) return retorno;

        try {
            params = comando.split(delims);

            if (params.length > 2) {
                numComando = Integer.parseInt(params[0]);
                codAt = params[2];
            }

            if (retorno != null) {
                params = retorno.split(delims);
            }

            if (versaoSAT == 1) {
                if ((numComando == 7) && (retorno.indexOf("|00.00.00.00.00.00|") > 0)) {
                    //tratar o caso 00.00.00.00.00.00
                    corIO = true;
                }

                if ((numComando == 3) && (params.length > 2)) {
                    int pVersEnt = comando.indexOf("versaoDadosEnt");
                    int versao = 0;
                    if (pVersEnt > 0) {
                        // Skips the 16 characters of versaoDadosEnt=" and advances at most 20
                        // characters to the first '0'. It then scans at most 20 more up to the
                        // closing quote, marking version 6 if a '6' appears. For example,
                        // versaoDadosEnt="0.06" starts at '0', sees the '6' and sets versao to 6.
                        int limite = 20;
                        pVersEnt += 16;
                        while (comando.charAt(pVersEnt) != '0') {
                            pVersEnt++;
                            if (limite-- == 0) break;
                        }
                        limite = 20;
                        while (true) {
                            if (comando.charAt(pVersEnt) == '\"') break;
                            if (comando.charAt(pVersEnt) == '6') {
                                versao = 6;
                            }
                            pVersEnt++;
                            if (limite-- == 0) break;
                        }
                    }

                    // When the third reply field is 1004 and the version is 6, TestaPacote runs
                    // and the original command is sent again with a 5 s timeout, and that reply is
                    // returned instead.
                    if (Integer.parseInt(params[2]) == 1004) {
                        if (versao == 6) {
                            TestaPacote(codAt);
                            dadosRecebidos = enviaUSB(comando, 5);
                            return dadosRecebidos;
                        }
                    }
                }
            }

            // TestaPacote also runs when corIO differs from debg, which is set only by the
            // command-7 check above.
            if (corIO != debg) {
                TestaPacote(codAt);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retorno;
    }

    /**
     * Each pass opens the next matching device and pings it. On success it may switch rates, sends
     * the command, reads the reply, closes and stops. When the ping fails, the rate changes before
     * the next pass: the pending novoBaud first, then 3000000, then 115200, then back to the
     * initial rate with the next device index. For example, starting at 9600 the order is 9600,
     * 3000000, 115200, then 9600 on the next device. The loop ends when abreConexao finds no
     * device.
     */
    public String enviaUSB(String comando, int timeoutSegundos) {
        String ret = null;
        int testaNovoBaud = novoBaud;
        int baudInicial = baudRate;

        try {
            while (abreConexao()) {
                if (PingSat()) {
                    boolean configurado = configuraProtocolo();
                    //trocar de baud se o SAT confirmou, versao >1 e baudrate for diferente
                    if (configurado && (versaoSAT > 1) && (baudRate != novoBaud) && (novoBaud > 0))
                    {
                        // The device was already told the new rate by configuraProtocolo, so the
                        // link is reopened at that rate. If the reopen fails, ftDev stays null and
                        // enviaProtocolo returns 0.
                        baudRate = novoBaud;
                        fechaConexao();
                        abreConexao();
                    }

                    if (enviaProtocolo(comando) > 0) {
                        Loga("envia() Aguardando retorno");
                        // The reply is kept only when respostaSAT returns a positive length.
                        if (respostaSAT(timeoutSegundos) > 0) {
                            ret = dadosRecebidos;
                        }
                    }
                    fechaConexao();
                    break;
                }
                //se o sat nao responder, efetuar o fechamento do canal
                //alterar a taxa para tentar novamente
                if (testaNovoBaud > 0) {
                    baudRate = testaNovoBaud;
                    testaNovoBaud = 0;
                } else if ((baudRate == baudInicial) && (baudInicial != 3000000)) {
                    baudRate = 3000000;
                } else if ((baudRate == 3000000) && (baudInicial != 115200)) {
                    baudRate = 115200;
                } else {
                    baudRate = baudInicial;
                    openIndex++;
                }
                fechaConexao();
            }
        } catch (Exception e) {
            Loga("envia() Exception no envio");
            e.printStackTrace();
        }

        // Clearing inicializado makes the next call ping again and reread the version.
        if (ret == null) {
            //falha em todas as tentativas, re-tentar novamente no proximo ciclo
            inicializado = false;
            Loga("envia() timeout default");
        }

        Loga("envia() finalizado");
        //Disparar o LOG do retorno
        if (logCanal != null) if (ret != null) logCanal.Loga("retorno", ret);

        return ret;
    }

    /*
     * Envio para o equipamento
     * @param comando String de comando a ser enviado para o SAT
     * @param timeoutSegundos Quantidade de segundos de timeout no recebimento dos dados
     * @return Retorno obtido, ou null em caso de timeout
     */
    @Override
    public String envia(String comando, int timeoutSegundos) {
        // Adds VerificaRetorno's checks to enviaUSB, which can trigger further exchanges with the
        // device and replace the reply.
        String ret = enviaUSB(comando, timeoutSegundos);
        return VerificaRetorno(comando, ret);
    }
}
