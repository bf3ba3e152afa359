version = '1.1.7'
