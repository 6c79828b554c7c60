// $ClassName$.java
