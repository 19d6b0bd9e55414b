7gift,0
