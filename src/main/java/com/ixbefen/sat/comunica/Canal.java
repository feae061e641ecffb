/*
 * Defines what a SAT channel offers: a blocking envia that returns the reply text or null, and a
 * LogCanal callback through which an implementation reports log lines tagged with their origin.
 */
package com.ixbefen.sat.comunica;

/*
 * Canal de comunicacao com o SAT
 */
public interface Canal {

    /*
     * Callback para recebimento dos logs do canal
     */
    interface LogCanal {
        void Loga(String origem, String mensagem);
    }

    /*
     * Envio para o equipamento
     * @param comando String de comando a ser enviado para o SAT
     * @param timeoutSegundos Quantidade de segundos de timeout no recebimento dos dados
     * @return Retorno obtido, ou null em caso de timeout
     */
    String envia(String comando, int timeoutSegundos);
}
