package br.com.dm.bio.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordena as leituras para escolher o valor do meio.
 */
public class FindNumbers {

    /**
     * Devolve os valores em ordem crescente: com tres leituras, o indice 1 e a mediana.
     */
    public static List<Integer> nowCompute(List<Integer> nums) {
        // This sorts a copy, so the caller's list is unchanged. A null element makes the sort
        // throw.
        List<Integer> ordenados = new ArrayList<Integer>(nums);
        Collections.sort(ordenados);
        return ordenados;
    }
}
