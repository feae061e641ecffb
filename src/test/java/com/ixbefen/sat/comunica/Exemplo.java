/*
 * Sends the text in the comando system property (default "1|42|123456789") through CanalUSB with a
 * five-second timeout, printing every channel log line and then the reply, which is null on
 * timeout.
 */
package com.ixbefen.sat.comunica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Exemplo de uso do canal: envia o comando dado em -Dcomando ao SAT e imprime o retorno.
 * mvn -q test -Dtest=Exemplo -Dcomando='...'
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    @Test
    public void executa() {
        CanalUSB canal = new CanalUSB(RuntimeEnvironment.getApplication(), new Canal.LogCanal() {
            @Override
            public void Loga(String origem, String mensagem) {
                System.out.println(origem + ": " + mensagem);
            }
        });
        String retorno = canal.envia(System.getProperty("comando", "1|42|123456789"), 5);
        System.out.println("Retorno: " + retorno);
    }
}
