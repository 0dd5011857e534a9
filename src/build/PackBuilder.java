public class PackBuilder { public static void main(String[] a) {} }
