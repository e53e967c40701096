package fennetia;

import javax.swing.JButton;
import javax.swing.JFrame;

public class MyWidgetExample {
  public static void main(String[] args) {
    // Create the main window
    JFrame frame = new JFrame("My Widget Example");
    frame.setSize(300, 200);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Create a button
    JButton myButton = new JButton("Click Me!");
    myButton.addActionListener(e -> {
      System.out.println("Button clicked!");
    });

    // Add the button to the window
    frame.add(myButton);

    // Make the window visible
    frame.setVisible(true);
  }
}
