/*
 * Checks CanalUSB under Robolectric against the simulated FTDI device list and SAT. Each test
 * rebuilds D2xxManager.dispositivos, either through conecta or by hand. It then sends commands
 * with envia and compares both the returned text and what the simulated SAT recorded in
 * comandosRecebidos and baudRate. Because dispositivos is a static list shared by every test, each
 * test must reset it before it builds a CanalUSB.
 */
package com.ixbefen.sat.comunica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.ixbefen.sat.simulado.SatSimulado;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CanalUSBTest {

    Context context;

    @Before
    public void setUp() {
        // Robolectric supplies the application Context that CanalUSB needs; nothing else is reset
        // here, so every test clears or rebuilds dispositivos itself.
        context = RuntimeEnvironment.getApplication();
    }

    /* Conecta um unico SAT, num dispositivo FTDI do tipo do SAT */
    static SatSimulado conecta(int versao, int baud) {
        // The FT_Device passes bytes to this SAT only while CanalUSB has set the same baud that
        // the SAT was created with.
        SatSimulado sat = new SatSimulado(versao, baud);
        // Clearing is needed because dispositivos is static, so the static initializer or an
        // earlier test may have left devices in it.
        D2xxManager.dispositivos.clear();
        D2xxManager.dispositivos.add(new FT_Device(0x0403, 0xADA1, 5, sat));
        return sat;
    }

    @Test
    public void enviaComandoERecebeResposta() throws Exception {
        SatSimulado sat = conecta(2, 3000000);
        // Seeding Random with 1 makes the command the same on every run; appending base-36 numbers
        // until 40000 characters gives a command that, even compressed, spans many of the
        // simulator's 1024-byte packets.
        StringBuilder longo = new StringBuilder("6|1|123456789|");
        Random random = new Random(1);
        while (longo.length() < 40000) longo.append(Integer.toString(random.nextInt(), 36));

        CanalUSB canal = new CanalUSB(context);
        // The simulated SAT echoes each command, so equal text proves the full round trip.
        assertEquals("1|42|123456789", canal.envia("1|42|123456789", 5));
        assertEquals(longo.toString(), canal.envia(longo.toString(), 5));
        // Only the two commands are counted, because the simulator records only frames longer than
        // one byte, and pings are not among them.
        assertEquals(2, sat.comandosRecebidos.size());

        // ruido antes do cabecalho da resposta: falha, sem travar, e o envio seguinte funciona
        sat.ruido = new byte[] {(byte) 0x7f};
        // Running envia in supplyAsync and waiting at most 20 seconds turns a hang into a
        // TimeoutException instead of a stuck test; envia has only 1 second, so null is expected
        // well before that.
        assertNull(CompletableFuture.supplyAsync(() -> canal.envia("1|43|123456789", 1)).get(20, TimeUnit.SECONDS));
        // ruido is emptied after one use, so this reply arrives without noise.
        assertEquals("1|44|123456789", canal.envia("1|44|123456789", 5));
    }

    @Test
    public void alcancaSatEmQualquerBaud() {
        conecta(2, 115200);
        // The SAT talks at 115200 while this channel is built with 9600, so the echo requires
        // envia to reach it at a rate other than the one it was given.
        assertEquals("1|1|123", new CanalUSB(context, 9600).envia("1|1|123", 5));

        // dispositivo que nao abre: o envio falha, e funciona quando ele volta a abrir
        CanalUSB canal = new CanalUSB(context);
        // The flag is read on every openByIndex, so the same CanalUSB first sees the refusal and
        // then the recovery.
        D2xxManager.dispositivos.get(0).recusaAbertura = true;
        assertNull(canal.envia("1|1|123", 5));
        D2xxManager.dispositivos.get(0).recusaAbertura = false;
        assertEquals("1|1|123", canal.envia("1|1|123", 5));

        D2xxManager.dispositivos.clear();
        // With no device listed, envia returns null instead of throwing.
        assertNull(new CanalUSB(context).envia("1|1|123", 5));

        SatSimulado sat = new SatSimulado(2, 3000000);
        // A type-3 device with no SAT comes first; the echo and the single recorded command show
        // that envia reached the second device and that the command arrived only once.
        D2xxManager.dispositivos.add(new FT_Device(0x0403, 0xADA1, 3, null));
        D2xxManager.dispositivos.add(new FT_Device(0x0403, 0xADA1, 5, sat));
        assertEquals("1|2|123", new CanalUSB(context).envia("1|2|123", 5));
        assertEquals(Arrays.asList("1|2|123"), sat.comandosRecebidos);
    }

    @Test
    public void alteraBaudDoEquipamento() {
        SatSimulado sat = conecta(2, 3000000);
        CanalUSB canal = new CanalUSB(context);
        // Both 1200 and 4000000 give false, and the next command still reaches the SAT at 3000000,
        // so a refused rate leaves both ends unchanged.
        assertFalse(canal.alteraBaudEquipamento(1200));
        assertFalse(canal.alteraBaudEquipamento(4000000));
        assertEquals("1|1|123", canal.envia("1|1|123", 5));
        assertEquals(3000000, sat.baudRate);

        assertTrue(canal.alteraBaudEquipamento(115200));
        assertEquals("1|2|123", canal.envia("1|2|123", 5));
        // The setup command "0|0|2|4096|115200" sits between the two commands, carrying frame size
        // 4096 and the new baud; the simulator switches to the last field after answering it.
        assertEquals(Arrays.asList("1|1|123", "0|0|2|4096|115200", "1|2|123"), sat.comandosRecebidos);
        assertEquals(115200, sat.baudRate);

        // The field is written directly, and the next envia sends a new setup command with 2048 in
        // the frame field before the command itself.
        canal.tamanhoFrameAtual = 2048;
        assertEquals("1|3|123", canal.envia("1|3|123", 5));
        assertEquals("0|0|2|2048|115200", sat.comandosRecebidos.get(3));

        // A version-1 SAT gets no setup command after alteraBaudEquipamento: only the user command
        // is recorded and the rate stays at 3000000.
        sat = conecta(1, 3000000);
        canal = new CanalUSB(context);
        canal.alteraBaudEquipamento(115200);
        assertEquals("1|1|123", canal.envia("1|1|123", 5));
        assertEquals(Arrays.asList("1|1|123"), sat.comandosRecebidos);
        assertEquals(3000000, sat.baudRate);
    }

    @Test
    public void logaMensagensERetorno() {
        conecta(2, 3000000);
        List<String> logs = new ArrayList<>();
        // Each entry joins origin and message with ": ", so the last entry is origin retorno with
        // the returned text as its message.
        Canal.LogCanal log = (origem, mensagem) -> logs.add(origem + ": " + mensagem);
        new CanalUSB(context, log).envia("1|1|123", 5);
        assertTrue(logs.contains("CanalUSB: PingSat() ping: SAT2"));
        assertEquals("retorno: 1|1|123", logs.get(logs.size() - 1));

        logs.clear();
        CanalUSB canal = new CanalUSB(context);
        // Attaching the callback after construction gives the same log lines as passing it to the
        // constructor.
        canal.ConfiguraLog(log);
        canal.envia("1|2|123", 5);
        assertTrue(logs.contains("CanalUSB: envia() finalizado"));
        assertEquals("retorno: 1|2|123", logs.get(logs.size() - 1));
    }

    @Test
    public void corrigeSatVersao1() {
        String comando7 = "7|1|123|00.00.00.00.00.00|";
        String comando3 = "3|2|1004|<CFe><infCFe versaoDadosEnt=\"0.06\"></infCFe></CFe>";
        SatSimulado sat = conecta(1, 3000000);
        CanalUSB canal = new CanalUSB(context);
        // For command 7 a version-1 SAT records two commands; the second is a code-6 command with
        // fields 2 and 123 whose CFe has versaoDadosEnt beginning with XXX.
        assertEquals(comando7, canal.envia(comando7, 5));
        assertEquals(2, sat.comandosRecebidos.size());
        assertTrue(sat.comandosRecebidos.get(1).startsWith("6|2|123|<CFe><infCFe versaoDadosEnt=\"XXX"));

        sat.comandosRecebidos.clear();
        // For command 3 three commands are recorded: a code-6 command carrying the 1004 field
        // comes second, and command 3 itself comes last.
        assertEquals(comando3, canal.envia(comando3, 5));
        assertEquals(3, sat.comandosRecebidos.size());
        assertTrue(sat.comandosRecebidos.get(1).startsWith("6|2|1004|<CFe>"));
        assertEquals(comando3, sat.comandosRecebidos.get(2));

        sat = conecta(2, 3000000);
        canal = new CanalUSB(context);
        canal.envia(comando7, 5);
        canal.envia(comando3, 5);
        // A version-2 SAT receives exactly the two commands, so the extra code-6 commands occur
        // only with version 1.
        assertEquals(Arrays.asList(comando7, comando3), sat.comandosRecebidos);
    }
}
