/*
 * Builds the main window: four tabs, of which only the bioimpedance tab has content (three rows of
 * resistance and reactance fields, a result row and the start-test button), plus a device status
 * label along the bottom. Widgets and device flags live in public static fields, so the detector
 * and the tests read and write them directly. The constructor loads the stored serial from user
 * preferences before it creates the detector. It then schedules the detector on a java.util.Timer
 * to run at once and every 2 seconds. Closing the window only calls detectBio.desligaBio.
 */
package br.com.dm.bio.gui;

import br.com.dm.bio.DetectBio;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Janela principal: a aba de medidas, a barra de status do dispositivo e o
 * numero de serie da maquina. Inicia a deteccao do Bio a cada 2 segundos.
 */
public class BioTetronicSanny extends JFrame {

    /**
     * The tests compare lbStatusBio's text with these two strings to tell whether the device is
     * connected.
     */
    public static final String STATUS_DEVICE_ON = "Bio conectado";
    public static final String STATUS_DEVICE_OFF = "Bio desconectado";

    /**
     * The tests expect this to be true right after Iniciar Teste is clicked, and false after the
     * electrode error.
     */
    public static boolean lendo;
    public static boolean resetando;
    public static boolean isDispON;
    public static boolean jaTemSerial;
    public static String portaBio;
    public static String numeroDeSerialMaquina;
    /**
     * The tests reset this to 0 so that the next decoded reading fills the first row.
     */
    public static int leituras;

    public static JPanel jpMain;
    public static JTabbedPane jTabbedPane1;
    public static JButton btIniciarTeste;
    public static JTextField r1, xc1, r2, xc2, r3, xc3;
    public static JTextField tfResistencia, tfReactancia;
    public static JLabel lbStatusMSG;
    public static JLabel lbStatusBio;

    /**
     * Package-private so the tests can call it; it stays null until a window has been constructed.
     */
    static DetectBio detectBio;

    /**
     * The same node is cleared by the tests, so the stored serial persists between runs of the
     * program but not between test cases.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(BioTetronicSanny.class);

    public BioTetronicSanny() {
        super("Bio Tetronic Sanny");
        initComponents();
        // Runs before the detector is created, so numeroDeSerialMaquina and jaTemSerial are
        // already loaded when it first runs.
        verificaNumeroSerial();
        detectBio = new DetectBio(true, this);
        // new Timer() starts a non-daemon thread; a delay of 0 runs the first check immediately,
        // then every 2000 ms.
        new Timer().schedule(detectBio, 0, 2 * 1000);
    }

    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.addTab("Paciente", new JPanel());
        jTabbedPane1.addTab("Anamnese", new JPanel());
        jTabbedPane1.addTab("Histórico", new JPanel());

        // Zero rows with three columns means rows grow as needed, so each linha call fills exactly
        // one row in call order.
        JPanel jpMedidas = new JPanel(new GridLayout(0, 3, 5, 5));
        linha(jpMedidas, "", new JLabel("Resistência (R)"), new JLabel("Reactância (Xc)"));
        linha(jpMedidas, "1ª leitura", r1 = new JTextField(), xc1 = new JTextField());
        linha(jpMedidas, "2ª leitura", r2 = new JTextField(), xc2 = new JTextField());
        linha(jpMedidas, "3ª leitura", r3 = new JTextField(), xc3 = new JTextField());
        linha(jpMedidas, "Resultado", tfResistencia = new JTextField(), tfReactancia = new JTextField());
        btIniciarTeste = new JButton("Iniciar Teste");
        // Starts disabled; the tests expect it to become enabled only after a connected device
        // reports 'O'.
        btIniciarTeste.setEnabled(false);
        btIniciarTeste.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The wait cursor is set here but nothing in this method restores it.
                jpMain.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                detectBio.sendReadCommand();
            }
        });
        // The empty label fills the third column so that the grid keeps three cells per row.
        linha(jpMedidas, "", btIniciarTeste, new JLabel());
        // A single space rather than an empty string gives the label a text height before any
        // message is shown.
        lbStatusMSG = new JLabel(" ");
        JPanel jpBio = new JPanel(new BorderLayout(5, 5));
        jpBio.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jpBio.add(jpMedidas, BorderLayout.CENTER);
        jpBio.add(lbStatusMSG, BorderLayout.SOUTH);
        jTabbedPane1.addTab("Bioimpedância", jpBio);

        // Starts in the disconnected state; only the detector changes it to connected.
        lbStatusBio = new JLabel(STATUS_DEVICE_OFF, new ImageIcon(getClass().getResource("/br/com/dm/bio/resources/images/nav_plain_red_16.png")), JLabel.LEFT);
        lbStatusBio.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

        jpMain = new JPanel(new BorderLayout());
        jpMain.add(jTabbedPane1, BorderLayout.CENTER);
        jpMain.add(lbStatusBio, BorderLayout.SOUTH);
        setContentPane(jpMain);

        // With DO_NOTHING_ON_CLOSE the close button neither hides nor disposes the frame; only the
        // listener below reacts.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                detectBio.desligaBio();
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Adds the title, resistance and reactance cells in that order, which is one row of the
     * three-column grid.
     */
    private void linha(JPanel painel, String titulo, JComponent resistencia, JComponent reactancia) {
        painel.add(new JLabel(titulo));
        painel.add(resistencia);
        painel.add(reactancia);
    }

    /**
     * Grava o numero de serie do Bio para as proximas execucoes.
     */
    public static void salvaSerial(String serial) {
        prefs.put("numeroSerial", serial);
    }

    /**
     * Le o numero de serie gravado; sem numero, jaTemSerial fica falso.
     */
    public static void verificaNumeroSerial() {
        // A null default is what distinguishes "never stored" from any stored value.
        numeroDeSerialMaquina = prefs.get("numeroSerial", null);
        jaTemSerial = numeroDeSerialMaquina != null;
    }

    /**
     * O firmware antigo nao informa o numero de serie e fica registrado como 2.0.4.
     */
    public static void firmwAntigo() {
        // Stores a fixed value, so later runs see jaTemSerial as true even though this firmware
        // reports no serial.
        salvaSerial("2.0.4");
    }

    /**
     * Resposta do "st?": 1 bloqueia, 0 desbloqueia, -1 nada a fazer.
     */
    public static int verificaBloqueio(String status) {
        // Comparing from the literal handles a null status. Only the exact strings "1" and "0"
        // match; "1\n" or null return -1.
        if ("1".equals(status)) {
            return 1;
        } else if ("0".equals(status)) {
            return 0;
        }
        return -1;
    }

    public static void avisaquebloqueou() {
        // showMessageDialog is modal and blocks its caller until the dialog is dismissed; a null
        // parent centres it on the screen.
        JOptionPane.showMessageDialog(null, "Este equipamento está bloqueado.\nEntre em contato com o suporte.",
                "Bio bloqueado", JOptionPane.WARNING_MESSAGE);
    }

    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread; main returns before this runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new BioTetronicSanny().setVisible(true);
            }
        });
    }
}
